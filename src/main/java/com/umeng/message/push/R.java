package com.umeng.message.push;

public final class R
{

    private R()
    {
    }

    public static final class id
    {

        public static final int upush_notification_banner;

        static
        {
            upush_notification_banner = 0x7f0a0290;
        }

        private id()
        {
        }
    }

    public static final class layout
    {

        public static final int upush_notification_banner_layout;

        static
        {
            upush_notification_banner_layout = 0x7f0d00ac;
        }

        private layout()
        {
        }
    }

    public static final class string
    {

        public static final int app_name = 0x7f12001e;

        private string()
        {
        }
    }

}
