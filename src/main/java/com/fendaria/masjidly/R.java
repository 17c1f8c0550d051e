package com.fendaria.masjidly;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099697;

    public static int iconBackground = 2131099764;

    public static int notification_icon_color = 2131100592;

    public static int splashscreen_background = 2131100608;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230970;

    public static int masjidly_widget_background = 2131230993;

    public static int node_modules_exporouter_assets_arrow_down = 2131231118;

    public static int node_modules_exporouter_assets_error = 2131231119;

    public static int node_modules_exporouter_assets_file = 2131231120;

    public static int node_modules_exporouter_assets_forward = 2131231121;

    public static int node_modules_exporouter_assets_pkg = 2131231122;

    public static int node_modules_exporouter_assets_sitemap = 2131231123;

    public static int node_modules_exporouter_assets_unmatched = 2131231124;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231125;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231126;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231127;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231128;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231129;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231130;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231131;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231132;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231133;

    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231134;

    public static int notification_icon = 2131231142;

    public static int rn_edit_text_material = 2131231153;

    public static int splashscreen_logo = 2131231155;

    public static int widget_bg_asr = 2131231159;

    public static int widget_bg_default = 2131231160;

    public static int widget_bg_dhuhr = 2131231161;

    public static int widget_bg_fajr = 2131231162;

    public static int widget_bg_isha = 2131231163;

    public static int widget_bg_maghrib = 2131231164;

    public static int widget_bg_sunrise = 2131231165;

    public static int widget_bg_tahajjud = 2131231166;

    private drawable() {}
  }

  public static final class id {
    public static int header_adhan = 2131362087;

    public static int header_iqamah = 2131362088;

    public static int header_prayer = 2131362089;

    public static int row_asr = 2131362277;

    public static int row_asr_adhan = 2131362278;

    public static int row_asr_iqamah = 2131362279;

    public static int row_asr_name = 2131362280;

    public static int row_dhuhr = 2131362281;

    public static int row_dhuhr_adhan = 2131362282;

    public static int row_dhuhr_iqamah = 2131362283;

    public static int row_dhuhr_name = 2131362284;

    public static int row_fajr = 2131362285;

    public static int row_fajr_adhan = 2131362286;

    public static int row_fajr_iqamah = 2131362287;

    public static int row_fajr_name = 2131362288;

    public static int row_isha = 2131362290;

    public static int row_isha_adhan = 2131362291;

    public static int row_isha_iqamah = 2131362292;

    public static int row_isha_name = 2131362293;

    public static int row_maghrib = 2131362294;

    public static int row_maghrib_adhan = 2131362295;

    public static int row_maghrib_iqamah = 2131362296;

    public static int row_maghrib_name = 2131362297;

    public static int widget_adhan_time = 2131362441;

    public static int widget_countdown = 2131362442;

    public static int widget_date_large = 2131362443;

    public static int widget_date_medium = 2131362444;

    public static int widget_iqamah_time = 2131362445;

    public static int widget_mosque = 2131362446;

    public static int widget_prayer_name = 2131362447;

    public static int widget_root = 2131362448;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427400;

    private integer() {}
  }

  public static final class layout {
    public static int masjidly_prayer_widget = 2131558467;

    public static int masjidly_prayer_widget_large = 2131558468;

    public static int masjidly_prayer_widget_medium = 2131558469;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_audio_adhan1 = 2131820544;

    public static int assets_audio_adhan2 = 2131820545;

    public static int keep = 2131820547;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820548;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820549;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820550;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820551;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820552;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820553;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820554;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820555;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820556;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820557;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820558;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820559;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820560;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820561;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820562;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820563;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820564;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820565;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820566;

    public static int node_modules_expogooglefonts_comfortaa_300light_comfortaa_300light = 2131820567;

    public static int node_modules_expogooglefonts_comfortaa_400regular_comfortaa_400regular = 2131820568;

    public static int node_modules_expogooglefonts_comfortaa_500medium_comfortaa_500medium = 2131820569;

    public static int node_modules_expogooglefonts_comfortaa_600semibold_comfortaa_600semibold = 2131820570;

    public static int node_modules_expogooglefonts_comfortaa_700bold_comfortaa_700bold = 2131820571;

    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131820572;

    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131820573;

    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131820574;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820575;

    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131820576;

    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131820577;

    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131820578;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886111;

    public static int expo_splash_screen_resize_mode = 2131886257;

    public static int react_native_dev_server_ip = 2131886392;

    public static int widget_description = 2131886414;

    public static int widget_large_description = 2131886415;

    public static int widget_large_name = 2131886416;

    public static int widget_medium_description = 2131886417;

    public static int widget_medium_name = 2131886418;

    public static int widget_small_description = 2131886419;

    public static int widget_small_name = 2131886420;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952255;

    private style() {}
  }

  public static final class xml {
    public static int masjidly_prayer_widget_info = 2132082693;

    public static int masjidly_prayer_widget_large_info = 2132082694;

    public static int masjidly_prayer_widget_medium_info = 2132082695;

    private xml() {}
  }
}
