package cm.bouendji.vpn;

public final class R {

  private R() {}

  public static final class drawable {
    public static int brand_icon = 0x7f040000;
    public static int brand_mascot = 0x7f040001;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_monochrome = 0x7f080002;
    public static int ic_launcher_round = 0x7f080003;

    private mipmap() {}
  }

  public static final class color {
    public static int brand_window = 0x7f020002;
    public static int ic_launcher_background = 0x7f020005;

    private color() {}
  }

  public static final class plurals {
    public static int node_count = 0x7f090000;
    public static int plan_days = 0x7f090001;

    private plurals() {}
  }

  public static final class string {
    public static int account_access_none = 0x7f0a0000;
    public static int account_access_title = 0x7f0a0001;
    public static int account_activate = 0x7f0a0002;
    public static int account_activation_pending = 0x7f0a0003;
    public static int account_device_current = 0x7f0a0004;
    public static int account_devices = 0x7f0a0005;
    public static int account_devices_value = 0x7f0a0006;
    public static int account_email = 0x7f0a0007;
    public static int account_enrol_hint = 0x7f0a0008;
    public static int account_loading = 0x7f0a0009;
    public static int account_name = 0x7f0a000a;
    public static int account_password = 0x7f0a000b;
    public static int account_refresh_access = 0x7f0a000c;
    public static int account_security_note = 0x7f0a000d;
    public static int account_sign_in = 0x7f0a000e;
    public static int account_sign_out = 0x7f0a000f;
    public static int account_signed_out = 0x7f0a0010;
    public static int account_signing_in = 0x7f0a0011;
    public static int account_title = 0x7f0a0012;
    public static int action_back = 0x7f0a0013;
    public static int action_cancel = 0x7f0a0014;
    public static int action_clear = 0x7f0a0015;
    public static int action_connect = 0x7f0a0016;
    public static int action_disconnect = 0x7f0a0017;
    public static int action_dismiss = 0x7f0a0018;
    public static int appearance_auto = 0x7f0a001a;
    public static int appearance_dark = 0x7f0a001b;
    public static int appearance_light = 0x7f0a001c;
    public static int expired_body = 0x7f0a0029;
    public static int expired_title = 0x7f0a002a;
    public static int expires_on = 0x7f0a002b;
    public static int field_required = 0x7f0a002c;
    public static int help_a1 = 0x7f0a002d;
    public static int help_a2 = 0x7f0a002e;
    public static int help_a3 = 0x7f0a002f;
    public static int help_a4 = 0x7f0a0030;
    public static int help_body = 0x7f0a0031;
    public static int help_contact = 0x7f0a0032;
    public static int help_q1 = 0x7f0a0033;
    public static int help_q2 = 0x7f0a0034;
    public static int help_q3 = 0x7f0a0035;
    public static int help_q4 = 0x7f0a0036;
    public static int help_title = 0x7f0a0037;
    public static int home_connected_sub = 0x7f0a0038;
    public static int home_connected_title = 0x7f0a0039;
    public static int home_connecting_sub = 0x7f0a003a;
    public static int home_connecting_title = 0x7f0a003b;
    public static int home_degraded_sub = 0x7f0a003c;
    public static int home_degraded_title = 0x7f0a003d;
    public static int home_idle_sub = 0x7f0a003e;
    public static int home_idle_title = 0x7f0a003f;
    public static int identity_halo_desc = 0x7f0a0040;
    public static int identity_mono_desc = 0x7f0a0041;
    public static int identity_otaku_desc = 0x7f0a0042;
    public static int identity_vector_desc = 0x7f0a0043;
    public static int node_auto = 0x7f0a0080;
    public static int node_label = 0x7f0a0081;
    public static int node_none = 0x7f0a0082;
    public static int notice_activated = 0x7f0a0084;
    public static int notice_brand_contact_missing = 0x7f0a0085;
    public static int notice_brand_invalid = 0x7f0a0086;
    public static int notice_bundle_unchanged = 0x7f0a0087;
    public static int notice_bundle_updated = 0x7f0a0088;
    public static int notice_cleared = 0x7f0a0089;
    public static int notice_login_ok = 0x7f0a008a;
    public static int notice_logout_ok = 0x7f0a008b;
    public static int notice_network = 0x7f0a008c;
    public static int notice_no_browser = 0x7f0a008d;
    public static int notice_no_session = 0x7f0a008e;
    public static int notice_unknown = 0x7f0a008f;
    public static int plan_label = 0x7f0a0090;
    public static int plan_none = 0x7f0a0091;
    public static int plans_active = 0x7f0a0092;
    public static int plans_contact = 0x7f0a0093;
    public static int plans_current = 0x7f0a0094;
    public static int plans_devices = 0x7f0a0095;
    public static int plans_ends = 0x7f0a0096;
    public static int plans_inactive = 0x7f0a0097;
    public static int plans_loading = 0x7f0a0098;
    public static int plans_no_catalog = 0x7f0a0099;
    public static int plans_none = 0x7f0a009a;
    public static int plans_signed_out = 0x7f0a009b;
    public static int plans_starts = 0x7f0a009c;
    public static int plans_title = 0x7f0a009d;
    public static int region_label = 0x7f0a00a0;
    public static int region_unknown = 0x7f0a00a1;
    public static int renewal_in = 0x7f0a00a2;
    public static int revoked_body = 0x7f0a00a3;
    public static int revoked_title = 0x7f0a00a4;
    public static int see_plans = 0x7f0a00a5;
    public static int session_duration = 0x7f0a00a7;
    public static int settings_always_on = 0x7f0a00a8;
    public static int settings_always_on_hint = 0x7f0a00a9;
    public static int settings_appearance = 0x7f0a00aa;
    public static int settings_clear = 0x7f0a00ab;
    public static int settings_clear_confirm_body = 0x7f0a00ac;
    public static int settings_clear_confirm_title = 0x7f0a00ad;
    public static int settings_clear_hint = 0x7f0a00ae;
    public static int settings_clear_unavailable = 0x7f0a00af;
    public static int settings_identity = 0x7f0a00b0;
    public static int settings_identity_hint = 0x7f0a00b1;
    public static int settings_motion = 0x7f0a00b2;
    public static int settings_motion_hint = 0x7f0a00b3;
    public static int settings_notifications = 0x7f0a00b4;
    public static int settings_notifications_denied = 0x7f0a00b5;
    public static int settings_notifications_grant = 0x7f0a00b6;
    public static int settings_notifications_granted = 0x7f0a00b7;
    public static int settings_notifications_hint = 0x7f0a00b8;
    public static int settings_open_vpn_settings = 0x7f0a00b9;
    public static int settings_privacy = 0x7f0a00ba;
    public static int settings_support = 0x7f0a00bb;
    public static int settings_support_hint = 0x7f0a00bc;
    public static int settings_title = 0x7f0a00bd;
    public static int settings_version = 0x7f0a00be;
    public static int settings_version_value = 0x7f0a00bf;
    public static int state_connected = 0x7f0a00c0;
    public static int state_connecting = 0x7f0a00c1;
    public static int state_degraded = 0x7f0a00c2;
    public static int state_idle = 0x7f0a00c4;
    public static int top_account = 0x7f0a00cd;
    public static int top_help = 0x7f0a00ce;
    public static int top_settings = 0x7f0a00cf;
    public static int unavailable_body = 0x7f0a00d0;
    public static int unavailable_contact = 0x7f0a00d1;
    public static int unavailable_hint = 0x7f0a00d2;
    public static int unavailable_reason_android = 0x7f0a00d3;
    public static int unavailable_reason_brand = 0x7f0a00d4;
    public static int unavailable_reason_empty = 0x7f0a00d5;
    public static int unavailable_reason_engine = 0x7f0a00d6;
    public static int unavailable_retry = 0x7f0a00d7;
    public static int unavailable_title = 0x7f0a00d8;

    private string() {}
  }

  public static final class style {
    public static int Theme_Bouendji = 0x7f0b000a;

    private style() {}
  }
}
