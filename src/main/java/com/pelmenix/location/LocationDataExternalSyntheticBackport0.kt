package com.pelmenix.location
