package com.fennenor.arprotect;

public final class R {
	public static final class array {
		public static final int scanDeep = 0x7f070002;
		public static final int scanDeepValues = 0x7f070003;
		public static final int updateInterval = 0x7f070000;
		public static final int updateIntervalValues = 0x7f070001;
	}

	public static final class attr {
	}

	public static final class drawable {
		public static final int arprotect = 0x7f020000;
		public static final int arprotect_mini = 0x7f020001;
		public static final int counter_attack = 0x7f020002;
		public static final int counter_attack_mini = 0x7f020003;
		public static final int disconnected = 0x7f020004;
		public static final int disconnected_mini = 0x7f020005;
		public static final int lightshape = 0x7f020006;
		public static final int shape = 0x7f020007;
		public static final int unactive = 0x7f020008;
		public static final int unactive_mini = 0x7f020009;
		public static final int unprotected = 0x7f02000a;
		public static final int unprotected_mini = 0x7f02000b;
	}

	public static final class id {
		public static final int APIP = 0x7f08001b;
		public static final int APIP_Text = 0x7f08001c;
		public static final int APMAC = 0x7f080019;
		public static final int APMAC_Text = 0x7f08001a;
		public static final int BSSID = 0x7f080017;
		public static final int BSSID_Text = 0x7f080018;
		public static final int BSSID_Vendor = 0x7f08001d;
		public static final int BSSID_Vendor_Text = 0x7f08001e;
		public static final int Gateway_Vendor = 0x7f08001f;
		public static final int Gateway_Vendor_Text = 0x7f080020;
		public static final int ME_IP = 0x7f080023;
		public static final int ME_IP_Text = 0x7f080024;
		public static final int ME_MAC = 0x7f080021;
		public static final int ME_MAC_Text = 0x7f080022;
		public static final int SSID = 0x7f080015;
		public static final int SSID_Text = 0x7f080016;
		public static final int ScrollView01 = 0x7f080002;
		public static final int activated = 0x7f08000c;
		public static final int arpEntries = 0x7f080026;
		public static final int attackerData = 0x7f08000a;
		public static final int attacker_data = 0x7f08000f;
		public static final int counter_attack = 0x7f08000e;
		public static final int disableButton = 0x7f080009;
		public static final int disconnected = 0x7f08000d;
		public static final int enableButton = 0x7f080008;
		public static final int event = 0x7f080001;
		public static final int event_tag = 0x7f080000;
		public static final int image = 0x7f080004;
		public static final int layout = 0x7f080010;
		public static final int linearLayout0 = 0x7f080003;
		public static final int linearLayout1 = 0x7f080007;
		public static final int mainLayout = 0x7f080014;
		public static final int status = 0x7f080013;
		public static final int statusText = 0x7f080006;
		public static final int text = 0x7f080012;
		public static final int textView1 = 0x7f080005;
		public static final int textView2 = 0x7f080025;
		public static final int title = 0x7f080011;
		public static final int unprotected = 0x7f08000b;
	}

	public static final class layout {
		public static final int event_log = 0x7f030000;
		public static final int main = 0x7f030001;
		public static final int notification = 0x7f030002;
		public static final int wifinfo = 0x7f030003;
	}

	public static final class raw {
		public static final int arpone = 0x7f050000;
		public static final int arptwo = 0x7f050001;
		public static final int nic = 0x7f050002;
	}

	public static final class string {
		public static final int about = 0x7f06000e;
		public static final int about_text = 0x7f06000f;
		public static final int apip = 0x7f06002f;
		public static final int apmac = 0x7f06002e;
		public static final int app_name = 0x7f060000;
		public static final int app_version = 0x7f060001;
		public static final int arp_table = 0x7f060030;
		public static final int arprotect_image_status = 0x7f060009;
		public static final int attacker_ip = 0x7f060022;
		public static final int attacker_ip_fixed = 0x7f060024;
		public static final int attacker_mac = 0x7f060021;
		public static final int attacker_mac_fixed = 0x7f060023;
		public static final int attacker_vendor = 0x7f060027;
		public static final int bssid_vendor = 0x7f060034;
		public static final int close = 0x7f060011;
		public static final int configuration = 0x7f06000d;
		public static final int counter_attack_menu = 0x7f060014;
		public static final int counter_attack_submenu = 0x7f060015;
		public static final int counter_attacking = 0x7f06000a;
		public static final int delete_log = 0x7f06002a;
		public static final int delete_log_warn = 0x7f06002b;
		public static final int disable = 0x7f060008;
		public static final int disabled = 0x7f060004;
		public static final int enable = 0x7f060007;
		public static final int enabled = 0x7f060006;
		public static final int error_disconnected = 0x7f060035;
		public static final int false_positive = 0x7f060028;
		public static final int gateway_vendor = 0x7f060033;
		public static final int network_info = 0x7f06002d;
		public static final int no_connection = 0x7f060003;
		public static final int no_log = 0x7f06002c;
		public static final int no_root_no_counter_attack = 0x7f060020;
		public static final int no_use_bssid_submenu = 0x7f06001c;
		public static final int original_ip = 0x7f060026;
		public static final int original_mac = 0x7f060025;
		public static final int phone_ip = 0x7f060032;
		public static final int phone_mac = 0x7f060031;
		public static final int protectd = 0x7f060005;
		public static final int refresh = 0x7f060029;
		public static final int scan_deep_menu = 0x7f06001d;
		public static final int scan_deep_submenu = 0x7f06001e;
		public static final int service_started = 0x7f06001f;
		public static final int start_atboot_menu = 0x7f060016;
		public static final int start_atboot_submenu = 0x7f060017;
		public static final int start_atstart_menu = 0x7f060018;
		public static final int start_atstart_submenu = 0x7f060019;
		public static final int status = 0x7f060002;
		public static final int unavaliable = 0x7f060036;
		public static final int under_attack = 0x7f06000b;
		public static final int under_attack_alert = 0x7f06000c;
		public static final int update_interval_menu = 0x7f060012;
		public static final int update_interval_submenu = 0x7f060013;
		public static final int use_bssid_menu = 0x7f06001a;
		public static final int use_bssid_submenu = 0x7f06001b;
		public static final int wifi_info = 0x7f060010;
	}

	public static final class xml {
		public static final int config_defaults = 0x7f040000;
	}
}
