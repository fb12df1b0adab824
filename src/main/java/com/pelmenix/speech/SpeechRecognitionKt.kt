package com.pelmenix.speech
