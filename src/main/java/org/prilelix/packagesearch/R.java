package org.prilelix.packagesearch;

public final class R {

    public static final class color {
        public static int background_color = 2130903042;
        public static int card = 2130903045;
        public static int green = 2130903046;
        public static int ic_launcher_background = 2130903047;
        public static int primary_color = 2130903050;
        public static int red = 2130903051;
        public static int secondary_color = 2130903052;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_android_24 = 2131034112;
        public static int baseline_cloud_sync_24 = 2131034113;
        public static int baseline_cloud_upload_24 = 2131034114;
        public static int baseline_info_outline_24 = 2131034115;
        public static int baseline_open_in_new_24 = 2131034116;
        public static int baseline_playlist_play_24 = 2131034117;
        public static int baseline_support_24 = 2131034118;
        public static int baseline_token_24 = 2131034119;
        public static int baseline_work_24 = 2131034120;
        public static int baydroid_eyes = 2131034121;
        public static int baydroid_sad = 2131034122;
        public static int baydroid_thinking = 2131034123;
        public static int prilelix_swirl_angle_rectangle = 2131034124;
        public static int code_blocks_24px = 2131034125;
        public static int discord_24px = 2131034126;
        public static int google_play = 2131034127;
        public static int ic_launcher_background = 2131034134;
        public static int ic_launcher_foreground = 2131034135;
        public static int managed_info = 2131034136;
        public static int managed_settings = 2131034137;
        public static int outline_app_blocking_24 = 2131034151;
        public static int outline_chat_bubble_outline_24 = 2131034152;
        public static int outline_communities_24 = 2131034153;
        public static int outline_copy_all_24 = 2131034154;
        public static int outline_delete_24 = 2131034155;
        public static int outline_export_notes_24 = 2131034156;
        public static int outline_filter_list_24 = 2131034157;
        public static int outline_search_24 = 2131034158;
        public static int prod_search_spiral_round = 2131034159;

        private drawable() {
        }
    }

    public static final class id {
        public static int isSystemApp = 2131099703;
        public static int packageName = 2131099714;
        public static int versionName = 2131099737;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131230720;
        public static int item_app = 2131230724;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_package_search = 2131361792;
        public static int about_package_search_settings = 2131361793;
        public static int alert_action_open = 2131361794;
        public static int alert_action_share = 2131361795;
        public static int alert_enable_system_app_error_toast = 2131361796;
        public static int alert_enable_system_app_message = 2131361797;
        public static int alert_enable_system_app_message_warning = 2131361798;
        public static int alert_enable_system_app_title = 2131361799;
        public static int alert_export_dialog_text = 2131361800;
        public static int alert_export_dialog_title = 2131361801;
        public static int app_details_activities_title = 2131361803;
        public static int app_details_admin_receivers = 2131361804;
        public static int app_details_category_too_low = 2131361805;
        public static int app_details_certificates_title = 2131361806;
        public static int app_details_certification_expires = 2131361807;
        public static int app_details_certification_issued = 2131361808;
        public static int app_details_certification_issuer = 2131361809;
        public static int app_details_certification_subject = 2131361810;
        public static int app_details_certification_subtitle = 2131361811;
        public static int app_details_code = 2131361812;
        public static int app_details_dpc_title = 2131361813;
        public static int app_details_general_title = 2131361814;
        public static int app_details_installed = 2131361815;
        public static int app_details_managed_config_fetch_error_details = 2131361816;
        public static int app_details_managed_config_low_API = 2131361817;
        public static int app_details_managed_config_no_value = 2131361818;
        public static int app_details_managed_config_system_restrictions = 2131361819;
        public static int app_details_managed_configs_title = 2131361820;
        public static int app_details_manifest_title = 2131361821;
        public static int app_details_minimum_version = 2131361822;
        public static int app_details_missing_delegated_scope = 2131361823;
        public static int app_details_no_info = 2131361824;
        public static int app_details_no_permissions = 2131361825;
        public static int app_details_nodata = 2131361826;
        public static int app_details_not_found = 2131361827;
        public static int app_details_other_users = 2131361828;
        public static int app_details_permissions_granted = 2131361829;
        public static int app_details_permissions_not_granted = 2131361830;
        public static int app_details_permissions_title = 2131361831;
        public static int app_details_play_app_category = 2131361832;
        public static int app_details_preloaded = 2131361833;
        public static int app_details_preloaded_via_play = 2131361834;
        public static int app_details_providers_title = 2131361835;
        public static int app_details_receivers_title = 2131361836;
        public static int app_details_services_title = 2131361837;
        public static int app_details_signature = 2131361838;
        public static int app_details_signatures_title = 2131361839;
        public static int app_details_source = 2131361840;
        public static int app_details_state = 2131361841;
        public static int app_details_target_version = 2131361842;
        public static int app_details_title = 2131361843;
        public static int app_details_type = 2131361844;
        public static int app_details_undetermined = 2131361845;
        public static int app_details_unknown_source = 2131361846;
        public static int app_details_updated = 2131361847;
        public static int app_details_version = 2131361848;
        public static int app_details_version_code = 2131361849;
        public static int app_launcher_name = 2131361850;
        public static int app_name = 2131361851;
        public static int app_state_disabled = 2131361852;
        public static int app_state_enabled = 2131361853;
        public static int app_state_unavailable = 2131361854;
        public static int app_topbar_title = 2131361855;
        public static int app_type_other_profiles = 2131361856;
        public static int app_type_system = 2131361857;
        public static int app_type_user = 2131361858;
        public static int available_actions_title = 2131361859;
        public static int card_discord_text = 2131361867;
        public static int card_discord_title = 2131361868;
        public static int card_export_text = 2131361869;
        public static int card_export_title = 2131361870;
        public static int card_feedback_text = 2131361871;
        public static int card_feedback_title = 2131361872;
        public static int card_support_text = 2131361873;
        public static int card_support_title = 2131361874;
        public static int close_popup = 2131361876;
        public static int credits_dialog_subtitle = 2131361878;
        public static int credits_french = 2131361879;
        public static int credits_german = 2131361880;
        public static int credits_title = 2131361881;
        public static int credits_translations_title = 2131361882;
        public static int download_app_data_action = 2131361885;
        public static int enable = 2131361887;
        public static int filter_app_state_title = 2131361888;
        public static int filter_app_type_title = 2131361889;
        public static int filter_code = 2131361890;
        public static int filter_min = 2131361891;
        public static int filter_name = 2131361892;
        public static int filter_option_idate = 2131361893;
        public static int filter_option_pname = 2131361894;
        public static int filter_option_title = 2131361895;
        public static int filter_option_utime = 2131361896;
        public static int filter_package = 2131361897;
        public static int filter_profile = 2131361898;
        public static int filter_source = 2131361899;
        public static int filter_state = 2131361900;
        public static int filter_state_disabled = 2131361901;
        public static int filter_state_enabled = 2131361902;
        public static int filter_state_unavailable = 2131361903;
        public static int filter_target = 2131361904;
        public static int filter_type = 2131361905;
        public static int filter_type_other = 2131361906;
        public static int filter_type_system = 2131361907;
        public static int filter_type_user = 2131361908;
        public static int filter_version = 2131361909;
        public static int heading_more_projects = 2131361910;
        public static int install_warning = 2131361913;
        public static int intent_package_action = 2131361914;
        public static int intent_package_added = 2131361915;
        public static int intent_package_changed = 2131361916;
        public static int intent_package_removed = 2131361917;
        public static int intent_package_updated = 2131361918;
        public static int intro_text = 2131361919;
        public static int link_view_on_play = 2131361920;
        public static int manifest_permissions_title = 2131361978;
        public static int mc_desc_allow_enable_unavailable_apps_system_apps = 2131361979;
        public static int mc_desc_enable_package_version_sync = 2131361980;
        public static int mc_desc_enable_system_apps_database_sync = 2131361981;
        public static int mc_title_allow_enable_unavailable_apps_system_apps = 2131361982;
        public static int mc_title_enable_package_version_sync = 2131361983;
        public static int mc_title_enable_system_apps_database_sync = 2131361984;
        public static int no = 2131361986;
        public static int no_more_results = 2131361987;
        public static int not_found = 2131361988;
        public static int open_app_action = 2131361990;
        public static int open_app_info_action = 2131361991;
        public static int open_google_play_action = 2131361992;
        public static int project_managed_info_summary = 2131361993;
        public static int project_managed_info_title = 2131361994;
        public static int project_managed_settings_summary = 2131361995;
        public static int project_managed_settings_title = 2131361996;
        public static int search_label = 2131361999;
        public static int sort_title = 2131362001;
        public static int sysapp_by_policy = 2131362007;
        public static int sysapp_db_text = 2131362008;
        public static int sysapp_db_title = 2131362009;
        public static int toast_app_no_can_launch = 2131362012;
        public static int toast_copied = 2131362013;
        public static int toast_export_failed = 2131362014;
        public static int toast_failed_download_data = 2131362015;
        public static int toast_mc_copied = 2131362016;
        public static int toast_no_app_available = 2131362017;
        public static int toast_no_browser = 2131362018;
        public static int toast_pname_copied = 2131362019;
        public static int toast_unavailable_no_info = 2131362020;
        public static int unavailable_apps_learn_more = 2131362023;
        public static int unavailable_apps_learn_more_cont = 2131362024;
        public static int unavailable_apps_text = 2131362025;
        public static int unavailable_apps_title = 2131362026;
        public static int unknown = 2131362027;
        public static int version_tracking_subtext = 2131362028;
        public static int version_tracking_text = 2131362029;
        public static int version_tracking_title = 2131362030;
        public static int version_update_available_text = 2131362031;
        public static int yes = 2131362032;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PACKAGES = 2131427338;

        private style() {
        }
    }

    public static final class xml {
        public static int app_restrictions = 2131558400;
        public static int backup_rules = 2131558401;
        public static int data_extraction_rules = 2131558402;
        public static int device_admin_receiver = 2131558403;
        public static int file_paths = 2131558404;

        private xml() {
        }
    }

    private R() {
    }
}
