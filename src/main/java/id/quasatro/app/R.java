package id.quasatro.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 2131623966;
    public static int title_activity_main = 2131624290;
    public static int custom_url_scheme = 2131624171;
    public static int default_web_client_id = 2131624175;
    public static int gcm_defaultSenderId = 2131624191;
    public static int google_api_key = 2131624195;
    public static int google_app_id = 2131624196;
    public static int google_crash_reporting_api_key = 2131624197;
    public static int google_storage_bucket = 2131624198;
    public static int project_id = 2131624269;
    public static int package_name = 2131624268;
    public static int ba_quran_title = 2131624108;
    public static int ba_quran_intro = 2131624087;
    public static int ba_quran_loading = 2131624090;
    public static int ba_quran_error = 2131624086;
    public static int ba_quran_cached = 2131624083;
    public static int ba_quran_source = 2131624103;
    public static int ba_quran_sync = 2131624107;
    public static int ba_quran_source_api = 2131624104;
    public static int ba_quran_safety = 2131624094;
    public static int ba_quran_open_alfatihah = 2131624091;
    public static int ba_quran_open_almulk = 2131624092;
    public static int ba_inbox_title = 2131624057;
    public static int ba_inbox_intro = 2131624049;
    public static int ba_inbox_reference_prefix = 2131624052;
    public static int ba_inbox_empty = 2131624048;
    public static int ba_inbox_sync = 2131624056;
    public static int ba_inbox_share = 2131624055;
    public static int ba_inbox_back = 2131624044;
    public static int ba_inbox_cancel = 2131624045;
    public static int ba_inbox_delete = 2131624046;
    public static int ba_inbox_select = 2131624053;
    public static int ba_inbox_select_all = 2131624054;
    public static int ba_inbox_mark_all = 2131624050;
    public static int ba_inbox_delete_selected = 2131624047;
    public static int ba_inbox_no_selection = 2131624051;
    public static int ba_common_close = 2131624014;
    public static int ba_prayer_source = 2131624078;
    public static int ba_prayer_note_source = 2131624075;
    public static int ba_diagnostic_title = 2131624025;
    public static int ba_diagnostic_subtitle = 2131624024;
    public static int ba_diagnostic_status = 2131624023;
    public static int ba_diagnostic_ready = 2131624022;
    public static int ba_diagnostic_needs_check = 2131624019;
    public static int ba_diagnostic_permissions = 2131624020;
    public static int ba_diagnostic_active_schedule = 2131624018;
    public static int ba_diagnostic_quick_fix = 2131624021;
    public static int ba_settings_title = 2131624120;
    public static int ba_settings_location = 2131624118;
    public static int ba_settings_language = 2131624117;
    public static int ba_prayer_location = 2131624073;
    public static int ba_prayer_date = 2131624072;
    public static int ba_prayer_next = 2131624074;
    public static int ba_prayer_schedule_today = 2131624076;
    public static int ba_prayer_schedule_tomorrow = 2131624077;
    public static int ba_home_greeting = 2131624041;
    public static int ba_home_mihrab_chip = 2131624042;
    public static int ba_home_five_prayers = 2131624040;
    public static int ba_home_quick_access = 2131624043;
    public static int ba_tab_quran = 2131624124;
    public static int ba_tab_inbox = 2131624123;
    public static int ba_about_version_changelog = 2131623971;
    public static int ba_about_purpose = 2131623969;
    public static int ba_about_developer = 2131623967;
    public static int ba_about_donation = 2131623968;
    public static int ba_about_security = 2131623970;
    public static int ba_rukun_learning_badge = 2131624116;
    public static int ba_tata_learning_badge = 2131624129;
    public static int ba_archive_action = 2131623972;
    public static int ba_archive_confirm_msg = 2131623973;
    public static int ba_archive_confirm_title = 2131623974;
    public static int ba_archive_delete_confirm_msg = 2131623975;
    public static int ba_archive_delete_confirm_title = 2131623976;
    public static int ba_archive_deleted = 2131623977;
    public static int ba_archive_empty = 2131623978;
    public static int ba_archive_success = 2131623979;
    public static int ba_archive_tab_arsip = 2131623980;
    public static int ba_archive_tab_inbox = 2131623981;
    public static int ba_asmaul_back_to_iqro = 2131623982;
    public static int ba_asmaul_bait_action_hint = 2131623983;
    public static int ba_asmaul_bait_copy = 2131623984;
    public static int ba_asmaul_bait_label = 2131623985;
    public static int ba_asmaul_bait_mark_last = 2131623986;
    public static int ba_asmaul_bait_options = 2131623987;
    public static int ba_asmaul_bait_share_image = 2131623988;
    public static int ba_asmaul_full_reader = 2131623989;
    public static int ba_asmaul_nadhom_bookmark = 2131623990;
    public static int ba_asmaul_nadhom_bookmarked = 2131623991;
    public static int ba_asmaul_nadhom_copied = 2131623992;
    public static int ba_asmaul_nadhom_copy = 2131623993;
    public static int ba_asmaul_nadhom_intro = 2131623994;
    public static int ba_asmaul_nadhom_progress = 2131623995;
    public static int ba_asmaul_nadhom_reference = 2131623996;
    public static int ba_asmaul_nadhom_resume = 2131623997;
    public static int ba_asmaul_nadhom_share = 2131623998;
    public static int ba_asmaul_nadhom_title = 2131623999;
    public static int ba_asmaul_source_note = 2131624000;
    public static int ba_asmaul_swipe_hint = 2131624001;
    public static int ba_backup_export = 2131624002;
    public static int ba_backup_exported = 2131624003;
    public static int ba_backup_google_found = 2131624004;
    public static int ba_backup_google_none = 2131624005;
    public static int ba_backup_import = 2131624006;
    public static int ba_backup_import_confirm = 2131624007;
    public static int ba_backup_imported = 2131624008;
    public static int ba_backup_info = 2131624009;
    public static int ba_backup_restore = 2131624010;
    public static int ba_backup_subtitle = 2131624011;
    public static int ba_backup_trigger = 2131624012;
    public static int ba_backup_triggered = 2131624013;
    public static int ba_content_meaning_prefix = 2131624015;
    public static int ba_desc_inbox = 2131624016;
    public static int ba_desc_quran = 2131624017;
    public static int ba_doa_action_hint = 2131624026;
    public static int ba_doa_copy_action = 2131624027;
    public static int ba_doa_empty_state = 2131624028;
    public static int ba_doa_error_state = 2131624029;
    public static int ba_doa_loading_state = 2131624030;
    public static int ba_doa_offline_badge = 2131624031;
    public static int ba_doa_search_hint = 2131624032;
    public static int ba_doa_share_action = 2131624033;
    public static int ba_doa_source_label = 2131624034;
    public static int ba_feedback_current_rating = 2131624035;
    public static int ba_feedback_history = 2131624036;
    public static int ba_feedback_kinds = 2131624037;
    public static int ba_feedback_new = 2131624038;
    public static int ba_feedback_title = 2131624039;
    public static int ba_iqro_asmaul_husna = 2131624058;
    public static int ba_iqro_doa_collection = 2131624059;
    public static int ba_iqro_quran_complete = 2131624060;
    public static int ba_iqro_quran_reader = 2131624061;
    public static int ba_iqro_rukun_iman = 2131624062;
    public static int ba_iqro_rukun_islam = 2131624063;
    public static int ba_iqro_tata_cara_ibadah = 2131624064;
    public static int ba_location_mode = 2131624065;
    public static int ba_location_mode_auto = 2131624066;
    public static int ba_location_mode_manual = 2131624067;
    public static int ba_location_mode_saved = 2131624068;
    public static int ba_mosque_list_title = 2131624069;
    public static int ba_mosque_map_title = 2131624070;
    public static int ba_mosque_title = 2131624071;
    public static int ba_quran_all_surah = 2131624079;
    public static int ba_quran_ayah_action_hint = 2131624080;
    public static int ba_quran_ayah_options = 2131624081;
    public static int ba_quran_bookmark = 2131624082;
    public static int ba_quran_choose_surah = 2131624084;
    public static int ba_quran_copy_ayah = 2131624085;
    public static int ba_quran_last_read = 2131624088;
    public static int ba_quran_last_read_toast = 2131624089;
    public static int ba_quran_reader_title = 2131624093;
    public static int ba_quran_safety_title = 2131624095;
    public static int ba_quran_save_bookmark = 2131624096;
    public static int ba_quran_search_action = 2131624097;
    public static int ba_quran_search_empty = 2131624098;
    public static int ba_quran_search_hint = 2131624099;
    public static int ba_quran_search_results = 2131624100;
    public static int ba_quran_share_ayah = 2131624101;
    public static int ba_quran_short_surah = 2131624102;
    public static int ba_quran_source_title = 2131624105;
    public static int ba_quran_swipe_hint = 2131624106;
    public static int ba_rukun_back_to_iqro = 2131624109;
    public static int ba_rukun_iman_intro = 2131624110;
    public static int ba_rukun_iman_note = 2131624111;
    public static int ba_rukun_iman_title = 2131624112;
    public static int ba_rukun_islam_intro = 2131624113;
    public static int ba_rukun_islam_note = 2131624114;
    public static int ba_rukun_islam_title = 2131624115;
    public static int ba_settings_location_subtitle = 2131624119;
    public static int ba_share_asmaul_card_chooser = 2131624121;
    public static int ba_share_asmaul_no_app = 2131624122;
    public static int ba_tata_back_to_iqro = 2131624125;
    public static int ba_tata_cara_intro = 2131624126;
    public static int ba_tata_cara_note = 2131624127;
    public static int ba_tata_cara_title = 2131624128;
  }
  public static final class raw {
    private raw() {}
    public static int adzan_umum = 2131558401;
    public static int adzan_subuh = 2131558400;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
    public static int widget_loading = 2131428532;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 2131820544;
    public static int quasatro_widget_info = 2131820545;
    public static int file_paths = 2131820546;
    public static int network_security_config = 2131820547;
  }

  public static final class drawable {
    private drawable() {}
    public static int splash = 2131165380;
    public static int logo_quasatro_header = 2131165351;
    public static int ic_launcher_background = 2131165338;
    public static int ic_launcher_foreground = 2131165339;
    public static int ic_stat_quasatro = 2131165347;
    public static int ic_bookmark = 2131165329;
    public static int ic_bookmark_filled = 2131165330;
    public static int ic_archive_box = 2131165327;
    public static int ic_tafsir = 2131165348;
    public static int ic_copy_small = 2131165337;
    public static int ic_trash = 2131165349;
    public static int ic_send_airplane = 2131165345;
    public static int ic_share_square = 2131165346;
    public static int ic_save_down = 2131165344;
    public static int ic_back_arrow = 2131165328;
    public static int logo_quasatro = 2131165350;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492866;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_stat_quasatro = 2131492867;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
  }

  public static final class color {
    private color() {}
    public static int colorPrimary = 2131034156;
    public static int colorPrimaryDark = 2131034157;
    public static int colorAccent = 2131034155;
    public static int ic_launcher_background = 2131034219;
  }
}
