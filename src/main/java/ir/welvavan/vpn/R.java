package ir.welvavan.vpn;

/**
 * Resource-id holder for the application resources.
 */
public final class R {

    public static final class layout {
        /** res/layout/widget_vpn.xml */
        public static final int widget_vpn = 0x7f030000;
    }

    public static final class id {
        /** Root view of the widget. */
        public static final int widget_root   = 0x7f020000;
        /** Status view of the widget. */
        public static final int widget_status = 0x7f020001;
    }

    public static final class drawable {
        public static final int ic_stat_logo       = 0x7f010000;
        public static final int logo     = 0x7f010001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class string {
        public static final int app_name             = 0x7f050000;
        public static final int widget_desc          = 0x7f050005;
        public static final int shortcut_connect_short    = 0x7f050002;
        public static final int shortcut_disconnect_short = 0x7f050004;
        public static final int shortcut_connect_long     = 0x7f050001;
        public static final int shortcut_disconnect_long  = 0x7f050003;
    }

    public static final class xml {
        /** res/xml/shortcuts.xml — static launcher shortcuts. */
        public static final int shortcuts   = 0x7f060000;
        /** res/xml/widget_info.xml — widget provider metadata. */
        public static final int widget_info = 0x7f060001;
    }
}
