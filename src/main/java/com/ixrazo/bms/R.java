package com.ixrazo.bms;

/**
 * Utility class providing application resource IDs.
 */
public final class R {
    private R() {}

    /** Цветовые ресурсы */
    public static final class color {
        public static int black          = 2131034150;
        public static int white          = 2131034899;
        public static int purple_200     = 2131034877;
        public static int purple_500     = 2131034878;
        public static int purple_700     = 2131034879;
        public static int teal_200       = 2131034893;
        public static int teal_700       = 2131034894;
        
        // IxraZo Dark Theme Colors
        public static int bg_dark              = 2131034149;
        public static int surface_dark         = 2131034886;
        public static int card_dark            = 2131034161;
        public static int accent_green         = 2131034138;
        public static int accent_orange        = 2131034141;
        public static int accent_red           = 2131034142;
        public static int accent_blue          = 2131034137;
        public static int text_primary         = 2131034895;
        public static int text_secondary       = 2131034896;
        public static int nav_item_color       = 2131034865;

        
        private color() {}
    }

    /** Идентификаторы элементов пользовательского интерфейса */
    public static final class id {
        public static int tv_connection_status = 2131231283;
        public static int iv_signal            = 2131230996;
        public static int rv_devices           = 2131231153;
        public static int btn_scan             = 2131230832;
        public static int btn_import           = 2131230830;
        public static int btn_export           = 2131230829;
        public static int tv_device_address    = 2131231293;
        public static int btn_send_raw         = 2131230833;
        public static int et_hex_input         = 2131230942;
        public static int tv_packet_log        = 2131231314;
        public static int progress_capacity = 2131231133;
        
        // Orion BMS specific IDs
        public static int card_orion_not_configured = 2131230841;
        public static int et_orion_key = 2131230943;
        public static int tv_orion_device_name = 2131231307;
        public static int tv_orion_vin = 2131231312;
        public static int tv_orion_vout = 2131231313;
        public static int tv_orion_current = 2131231306;
        public static int tv_orion_power = 2131231309;
        public static int tv_orion_state = 2131231310;
        public static int tv_orion_error = 2131231308;
        public static int tv_orion_updated = 2131231311;
        public static int btn_dev_orion = 2131230826;
        public static int tv_dev_orion_info = 2131231290;
        
        // Solar Charger specific IDs
        public static int card_solar_not_configured = 2131230843;
        public static int et_solar_key = 2131230944;
        public static int tv_solar_device_name = 2131231326;
        public static int tv_solar_charge_state = 2131231325;
        public static int tv_solar_power = 2131231329;
        public static int tv_solar_yield = 2131231331;
        public static int tv_solar_load_current = 2131231328;
        public static int tv_solar_batt_voltage = 2131231324;
        public static int tv_solar_batt_current = 2131231323;
        public static int tv_solar_error = 2131231327;
        public static int tv_solar_updated = 2131231330;
        public static int btn_dev_solar = 2131230827;
        public static int tv_dev_solar_info = 2131231291;
        public static int btn_clear_bat = 2131230821;
        public static int card_solar_main = 2131230842;
        public static int tv_total_collected = 2131231339;
        public static int tv_soc_percent = 2131231321;
        public static int progress_soc = 2131231136;
        public static int tv_cycle_count = 2131231288;
        public static int card_orion_main = 2131230840;
        public static int card_sp_not_configured = 2131230844;
        public static int et_bms_pin = 2131230941;
        public static int btn_dev_sp = 2131230828;
        public static int tv_dev_sp_info = 2131231292;
        public static int chip_discharge_fet = 2131230871;
        public static int chip_charge_fet = 2131230869;
        public static int chip_group_alerts = 2131230872;
        public static int radio_group_temp = 2131231140;
        public static int radio_celsius = 2131231138;
        public static int radio_fahrenheit = 2131231139;
        public static int til_orion_key = 2131231257;
        public static int til_solar_key = 2131231258;
        public static int til_bms_pin = 2131231256;
        public static int btn_copy_gatt = 2131230824;
        public static int btn_share_log = 2131230834;
        public static int tv_gatt_dump = 2131231300;
        public static int chip_discharge_allowed = 2131230870;
        public static int chip_charge_allowed = 2131230868;
        public static int btn_sp_all_off = 2131230835;
        public static int switch_auto_reconnect = 2131231225;
        public static int tv_battery_status = 2131231280;
        public static int tv_soc_label = 2131231320;
        public static int tv_energy_stored = 2131231296;
        public static int tv_current_arrow = 2131231285;
        public static int tv_current = 2131231284;
        public static int tv_current_detail = 2131231286;
        public static int tv_power_arrow = 2131231316;
        public static int tv_power = 2131231315;
        public static int tv_power_direction = 2131231317;
        public static int tv_current_direction = 2131231287;
        public static int tv_voltage = 2131231341;
        public static int tv_cell_delta = 2131231281;
        public static int tv_active_service = 2131231277;
        public static int tv_active_write = 2131231278;
        public static int tv_active_notify = 2131231276;
        public static int tv_cell_temp = 2131231282;
        public static int tv_temp_range = 2131231337;
        public static int tv_temp_detail = 2131231336;
        public static int tv_mosfet_temp = 2131231305;
        public static int tv_min_cell = 2131231304;
        public static int tv_max_cell = 2131231303;
        public static int bar_chart_cells = 2131230808;
        public static int tv_full_cap = 2131231299;
        public static int tv_remain_cap = 2131231318;
        public static int tv_device_name = 2131231294;
        public static int tv_device_rssi = 2131231295;
        public static int tv_firmware = 2131231298;
        public static int tv_soh = 2131231322;
        public static int tv_hardware_version = 2131231301;
        public static int tv_manuf_date = 2131231302;
        public static int btn_clear_sp = 2131230823;
        public static int tv_sp_device_name = 2131231332;
        public static int tv_sp_updated = 2131231334;
        public static int tv_sp_device_state = 2131231333;
        public static int tv_sp_voltage = 2131231335;
        public static int ch1 = 2131230852;
        public static int ch2 = 2131230853;
        public static int ch3 = 2131230854;
        public static int ch4 = 2131230855;
        public static int ch5 = 2131230856;
        public static int ch6 = 2131230857;
        public static int ch7 = 2131230858;
        public static int ch8 = 2131230859;
        public static int ch_indicator = 2131230860;
        public static int ch_toggle = 2131230862;
        public static int ch_name = 2131230861;
        public static int btn_clear_log = 2131230822;
        public static int tv_balancing = 2131231279;
        public static int bottom_navigation = 2131230816;
        public static int btn_dev_bat = 2131230825;
        public static int btn_open_debug = 2131230831;
        public static int card_sp_status = 2131230845;
        public static int dashboardFragment = 2131230897;
        public static int debugFragment = 2131230899;
        public static int nav_graph = 2131231072;
        public static int nav_host_fragment = 2131231073;
        public static int orionFragment = 2131231110;
        public static int scan_progress = 2131231158;
        public static int settingsFragment = 2131231180;
        public static int smartSolarFragment = 2131231193;
        public static int switchPanelFragment = 2131231223;
        public static int tv_about_version = 2131231275;
        public static int tv_dev_bat_info = 2131231289;
        public static int tv_energy_stored_detail = 2131231297;
        public static int tv_scan_hint = 2131231319;
        public static int tv_today_consumed = 2131231338;
        public static int tv_total_consumed = 2131231340;
        
        private id() {}
    }

    /** Файлы макетов пользовательского интерфейса */
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_smart_solar = 2131427379;
        public static int fragment_orion = 2131427377;
        public static int fragment_switch_panel = 2131427380;
        public static int fragment_dashboard = 2131427374;
        public static int fragment_settings = 2131427378;
        public static int item_device = 2131427384;
        public static int item_switch_channel = 2131427385;
        public static int fragment_dashboard_123bms = 2131427375;
        public static int fragment_debug = 2131427376;

        private layout() {}
    }

    /** Меню пользовательского интерфейса */
    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        private menu() {}
    }
    
    /** Navigation graphs */
    public static final class navigation {
        public static int nav_graph = 2131689472;
        private navigation() {}
    }
    
    /** Typography/styles ресурсы */
    public static final class style {
        public static int Theme_IxrazoBMS = 2131886737;
        private style() {}
    }

    /** Ресурсы строк */
    public static final class string {
        public static int app_name = 2131820572;
        public static int nav_dashboard = 2131820704;
        public static int nav_debug = 2131820705;
        public static int nav_settings = 2131820707;
        public static int nav_solar = 2131820708;
        public static int nav_switches = 2131820709;
        public static int nav_orion = 2131820706;
        private string() {}
    }

    /** Drawable and icon resources */
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_bluetooth = 2131165322;
        public static int ic_solar = 2131165344;
        public static int ic_settings = 2131165343;
        public static int ic_battery = 2131165321;
        public static int ic_switch = 2131165345;
        public static int ic_debug = 2131165332;
        public static int ic_dc = 2131165331;
        public static int channel_indicator = 2131165313;
        
        private drawable() {}
    }

    /** Иконки */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }
}
