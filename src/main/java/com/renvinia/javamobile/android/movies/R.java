package com.renvinia.javamobile.android.movies;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int appColor = 0x7f05002e;

    public static final int bluRay3DIconColor = 0x7f050036;

    public static final int bluRayIconColor = 0x7f050037;

    public static final int clzLogoBackgroundViewLeftColor = 0x7f05005b;

    public static final int clzLogoBackgroundViewRightColor = 0x7f05005c;

    public static final int dvdIconColor = 0x7f0500b8;

    public static final int dvdIconColorDark = 0x7f0500b9;

    public static final int hdDVDIconColor = 0x7f0500ca;

    public static final int laserDiscIconColor = 0x7f0500d5;

    public static final int laserDiscIconColorDark = 0x7f0500d6;

    public static final int listSectionColor = 0x7f0500de;

    public static final int missingBarcodeSelectedBorderColor = 0x7f050115;

    public static final int otherIconColor = 0x7f050154;

    public static final int otherIconColorDark = 0x7f050155;

    public static final int pickFormatActivatedColor = 0x7f050156;

    public static final int uhdBluRayIconColor = 0x7f0501b8;

    public static final int umdIconColor = 0x7f0501b9;

    public static final int umdIconColorDark = 0x7f0501ba;

    public static final int vhsIconColor = 0x7f0501bd;

    public static final int vhsIconColorDark = 0x7f0501be;
  }

  public static final class dimen {
    private dimen() {}

    public static final int gridviewitem_height = 0x7f0600a0;

    public static final int gridviewitem_width = 0x7f0600a2;

    public static final int listviewitem_height = 0x7f0600af;

    public static final int mainListCoverSizeHeight = 0x7f0600b0;

    public static final int mainListCoverSizeWidth = 0x7f0600b1;

    public static final int missingBarcodePickFormatButtonHeight = 0x7f0600d0;

    public static final int missingBarcodePickFormatButtonWidth = 0x7f0600d1;

    public static final int quickSearchCoverSizeHeight = 0x7f0601a0;

    public static final int quickSearchCoverSizeWidth = 0x7f0601a1;

    public static final int statisticsCoverSizeHeight = 0x7f0601b1;

    public static final int statisticsCoverSizeWidth = 0x7f0601b2;

    public static final int thumbnailAspectRatio = 0x7f0601b4;

    public static final int updateValueResultCoverSizeHeight = 0x7f0601d3;

    public static final int updateValueResultCoverSizeWidth = 0x7f0601d4;
  }

  public static final class drawable {
    private drawable() {}

    public static final int addauto_custom_back = 0x7f07005d;

    public static final int app_banner_blue_text = 0x7f07006d;

    public static final int app_banner_white_text = 0x7f07006e;

    public static final int ic_appicon64 = 0x7f070110;

    public static final int ic_baseline_arrow_right_alt_24 = 0x7f07011c;

    public static final int ic_boxset_multiple = 0x7f070121;

    public static final int ic_boxset_multiple_vector = 0x7f070122;

    public static final int ic_boxset_single = 0x7f070123;

    public static final int ic_boxset_single_vector = 0x7f070124;

    public static final int ic_format_amazon = 0x7f07017e;

    public static final int ic_format_amcplus = 0x7f07017f;

    public static final int ic_format_apple = 0x7f070180;

    public static final int ic_format_bluray = 0x7f070181;

    public static final int ic_format_bluray3d = 0x7f070182;

    public static final int ic_format_bluray3d_vector = 0x7f070183;

    public static final int ic_format_bluray_vector = 0x7f070184;

    public static final int ic_format_cd = 0x7f070185;

    public static final int ic_format_crackle = 0x7f070186;

    public static final int ic_format_crunchyroll = 0x7f070187;

    public static final int ic_format_discoveryplus = 0x7f070188;

    public static final int ic_format_disneyplus = 0x7f070189;

    public static final int ic_format_divx = 0x7f07018a;

    public static final int ic_format_dvd = 0x7f07018b;

    public static final int ic_format_dvd_vector = 0x7f07018c;

    public static final int ic_format_dvdr = 0x7f07018d;

    public static final int ic_format_espnplus = 0x7f07018e;

    public static final int ic_format_files = 0x7f07018f;

    public static final int ic_format_freevee = 0x7f070190;

    public static final int ic_format_hbo = 0x7f070191;

    public static final int ic_format_hbomax = 0x7f070192;

    public static final int ic_format_hddvd = 0x7f070193;

    public static final int ic_format_hddvd_vector = 0x7f070194;

    public static final int ic_format_hulu = 0x7f070195;

    public static final int ic_format_laserdisc = 0x7f070196;

    public static final int ic_format_laserdisc_vector = 0x7f070197;

    public static final int ic_format_max = 0x7f070198;

    public static final int ic_format_mgmplus = 0x7f070199;

    public static final int ic_format_microsoftmoviestv = 0x7f07019a;

    public static final int ic_format_moviesanywhere = 0x7f07019b;

    public static final int ic_format_netflix = 0x7f07019c;

    public static final int ic_format_other = 0x7f07019d;

    public static final int ic_format_other_vector = 0x7f07019e;

    public static final int ic_format_peacock = 0x7f07019f;

    public static final int ic_format_playstationvideo = 0x7f0701a0;

    public static final int ic_format_plex = 0x7f0701a1;

    public static final int ic_format_roku = 0x7f0701a2;

    public static final int ic_format_shudder = 0x7f0701a3;

    public static final int ic_format_thecw = 0x7f0701a4;

    public static final int ic_format_tubi = 0x7f0701a5;

    public static final int ic_format_uhd = 0x7f0701a6;

    public static final int ic_format_uhd_vector = 0x7f0701a7;

    public static final int ic_format_ultraviolet = 0x7f0701a8;

    public static final int ic_format_umd = 0x7f0701a9;

    public static final int ic_format_umd_vector = 0x7f0701aa;

    public static final int ic_format_vhs = 0x7f0701ab;

    public static final int ic_format_vhs_vector = 0x7f0701ac;

    public static final int ic_format_videocd = 0x7f0701ad;

    public static final int ic_format_vudufandango = 0x7f0701ae;

    public static final int ic_format_youtube = 0x7f0701af;

    public static final int ic_imdb = 0x7f0701b6;

    public static final int ic_imdb_in_menu = 0x7f0701b7;

    public static final int ic_imdb_in_menu_vector = 0x7f0701b8;

    public static final int ic_imdb_vector = 0x7f0701b9;

    public static final int ic_launcher_background = 0x7f0701cb;

    public static final int ic_launcher_foreground = 0x7f0701cc;

    public static final int ic_launcher_monochrome = 0x7f0701ce;

    public static final int ic_missing_image48 = 0x7f0701e6;

    public static final int imdb_change_background_asc = 0x7f070249;

    public static final int imdb_change_background_desc = 0x7f07024a;

    public static final int imdb_rating_background = 0x7f07024b;

    public static final int imdb_rating_background_gray = 0x7f07024c;

    public static final int main_menu_header_logo = 0x7f07025b;

    public static final int main_toolbar_header_image = 0x7f07025c;

    public static final int missingbarcode_addmovie_button_background = 0x7f07026b;

    public static final int missingbarcode_selected_format_dark = 0x7f07026c;

    public static final int missingbarcode_selected_format_light = 0x7f07026d;

    public static final int pick_format_background = 0x7f070289;
  }

  public static final class id {
    private id() {}

    public static final int AddAutoTreeBranchView = 0x7f080001;

    public static final int actorImageView = 0x7f080052;

    public static final int actorNameTextView = 0x7f080053;

    public static final int actorsTextView = 0x7f080054;

    public static final int addActorButton = 0x7f080056;

    public static final int addAsNewButton = 0x7f080057;

    public static final int addAutoContent = 0x7f080059;

    public static final int addAutoRoot = 0x7f08005a;

    public static final int addCrewMemberButton = 0x7f08005e;

    public static final int addMovieButton = 0x7f080061;

    public static final int addauto_checkbox1 = 0x7f080067;

    public static final int addauto_scanbutton = 0x7f08006c;

    public static final int addauto_searchbar1 = 0x7f08006d;

    public static final int addauto_searchlistview = 0x7f08006e;

    public static final int appbarlayout = 0x7f080086;

    public static final int backButton = 0x7f08008f;

    public static final int barcodeNotRecognizedTextView = 0x7f080095;

    public static final int barcodeTextView = 0x7f080096;

    public static final int bluRay3dImageView = 0x7f08009d;

    public static final int bluRayImageView = 0x7f08009e;

    public static final int bottomBar = 0x7f0800a1;

    public static final int bottomBlock = 0x7f0800a2;

    public static final int bottomTextView = 0x7f0800a3;

    public static final int boxSetButton = 0x7f0800aa;

    public static final int boxSetMoviesLayout = 0x7f0800ab;

    public static final int boxSetSection = 0x7f0800ac;

    public static final int boxSetTitleEditText = 0x7f0800ad;

    public static final int boxedClickableField = 0x7f0800ae;

    public static final int boxedEditField = 0x7f0800af;

    public static final int button_both = 0x7f0800c0;

    public static final int button_bw = 0x7f0800c1;

    public static final int button_color = 0x7f0800c2;

    public static final int button_dolby_vision = 0x7f0800c3;

    public static final int button_hdr10 = 0x7f0800c4;

    public static final int button_hdr10p = 0x7f0800c5;

    public static final int button_na = 0x7f0800c6;

    public static final int cancelButton = 0x7f0800c9;

    public static final int cantFindTextView = 0x7f0800cc;

    public static final int cellContentRoot = 0x7f0800d2;

    public static final int changeFormatButton = 0x7f0800db;

    public static final int checkBox = 0x7f0800de;

    public static final int chevronRightImageView = 0x7f0800e4;

    public static final int cinematographerLinearLayout = 0x7f0800ec;

    public static final int collectionStatusView = 0x7f080103;

    public static final int confirmButton = 0x7f080109;

    public static final int constraintLayout = 0x7f08011b;

    public static final int contentLayout = 0x7f08011f;

    public static final int contentLinearLayout = 0x7f080120;

    public static final int coreCastRadioButton = 0x7f080129;

    public static final int coreCrewRadioButton = 0x7f08012a;

    public static final int countryLanguageRuntimeTextView = 0x7f080131;

    public static final int coverImageView = 0x7f080132;

    public static final int crewTypeTextView = 0x7f080133;

    public static final int currentValueTextView = 0x7f080135;

    public static final int customCastRadioButton = 0x7f080139;

    public static final int customCastSegmentedGroup = 0x7f08013a;

    public static final int customCrewRadioButton = 0x7f08013b;

    public static final int customCrewSegmentedGroup = 0x7f08013c;

    public static final int dateTextView = 0x7f080145;

    public static final int deleteButton = 0x7f08014f;

    public static final int deleteImageButton = 0x7f080150;

    public static final int deltaNumVotesTextView = 0x7f080151;

    public static final int dimensionsTextView = 0x7f080165;

    public static final int directorLinearLayout = 0x7f080167;

    public static final int dragDropIcon = 0x7f080176;

    public static final int dragDropImageView = 0x7f080177;

    public static final int dragHandleImageView = 0x7f080179;

    public static final int dvdImageView = 0x7f080184;

    public static final int editBarcodeContainer = 0x7f08018a;

    public static final int editCoversFragment = 0x7f08018c;

    public static final int editDateContainer = 0x7f08018d;

    public static final int edit_episode_clear_viewingdate_button = 0x7f08019d;

    public static final int edit_episode_title = 0x7f08019e;

    public static final int edit_episode_toggle_seenit = 0x7f08019f;

    public static final int edit_episode_viewingdate_button = 0x7f0801a0;

    public static final int editionBar = 0x7f0801aa;

    public static final int expandButton = 0x7f0801b7;

    public static final int firstAirDateTextView = 0x7f0801d3;

    public static final int formatFilterSegmentedControl = 0x7f0801e9;

    public static final int formatIcon = 0x7f0801ea;

    public static final int formatIconLinearLayout = 0x7f0801eb;

    public static final int formatImageView = 0x7f0801ec;

    public static final int formatTextView = 0x7f0801ed;

    public static final int formaticon = 0x7f0801ee;

    public static final int fragmentHostFrameLayout = 0x7f0801ef;

    public static final int framelayout = 0x7f0801f6;

    public static final int generatedownbutton = 0x7f08020a;

    public static final int generateupbutton = 0x7f08020b;

    public static final int hddvdImageView = 0x7f08021c;

    public static final int iconImageView = 0x7f08022f;

    public static final int image = 0x7f080236;

    public static final int imageView = 0x7f080238;

    public static final int imdb = 0x7f08023e;

    public static final int imdbRatingTextView = 0x7f08023f;

    public static final int index = 0x7f08024a;

    public static final int indexTextView = 0x7f08024b;

    public static final int instantSearchDimmingView = 0x7f08024d;

    public static final int instructionsContainer = 0x7f080250;

    public static final int isCorePersonImageView = 0x7f080254;

    public static final int laserDiscImageView = 0x7f080261;

    public static final int listviewimdbrating = 0x7f08027e;

    public static final int listviewitemcollectionstatus = 0x7f08027f;

    public static final int listviewitemcollectionstatus_middle = 0x7f080280;

    public static final int listviewitemcover = 0x7f080281;

    public static final int listviewitemindex = 0x7f080282;

    public static final int listviewitemindex_middle = 0x7f080283;

    public static final int listviewitemseenit = 0x7f080284;

    public static final int listviewitemseenit_middle = 0x7f080285;

    public static final int listviewitemseenitstatusblock = 0x7f080286;

    public static final int listviewitemseenitstatusblock_middle = 0x7f080287;

    public static final int listviewitemsortblock = 0x7f080288;

    public static final int listviewitemsortfield = 0x7f080289;

    public static final int listviewitemsortimageview = 0x7f08028a;

    public static final int listviewitemtitle = 0x7f08028b;

    public static final int loadingFrameLayout = 0x7f08028d;

    public static final int movieRecyclerView = 0x7f0802db;

    public static final int mpl_displayname = 0x7f0802dc;

    public static final int mpl_sortname = 0x7f0802dd;

    public static final int multipleMoviesButton = 0x7f0802f5;

    public static final int musicianLinearLayout = 0x7f0802f7;

    public static final int nameTextView = 0x7f0802f8;

    public static final int newNumVotesTextView = 0x7f0802fe;

    public static final int newRatingTextView = 0x7f0802ff;

    public static final int nextButton = 0x7f080300;

    public static final int noContentMessageTextView = 0x7f080301;

    public static final int numBoxSetTextView = 0x7f08030a;

    public static final int numLooseMoviesTextView = 0x7f08030b;

    public static final int numMediaTextView = 0x7f08030c;

    public static final int numberTextView = 0x7f080313;

    public static final int oldRatingTextView = 0x7f080316;

    public static final int otherImageView = 0x7f080320;

    public static final int panel1 = 0x7f080327;

    public static final int panel2 = 0x7f080328;

    public static final int panel3 = 0x7f080329;

    public static final int personDetailsTextView = 0x7f08033a;

    public static final int personNameTextView = 0x7f08033b;

    public static final int piemol = 0x7f080343;

    public static final int pleaseCreateTextView = 0x7f080347;

    public static final int previewFormatImageView = 0x7f08034f;

    public static final int previewFormatTextView = 0x7f080350;

    public static final int previewImageView = 0x7f080351;

    public static final int previewTitleTextView = 0x7f080352;

    public static final int producerLinearLayout = 0x7f080355;

    public static final int progressBar = 0x7f080356;

    public static final int progressIndicator = 0x7f080359;

    public static final int purchasePriceTextView = 0x7f080363;

    public static final int ratingDifferenceArrowImageView = 0x7f080365;

    public static final int recyclerView = 0x7f080369;

    public static final int relativeLayout = 0x7f08036c;

    public static final int releaseYearTextView = 0x7f08036d;

    public static final int roleTextView = 0x7f08037c;

    public static final int rootFrameLayout = 0x7f08037e;

    public static final int runtime = 0x7f080385;

    public static final int runtimeTextView = 0x7f080386;

    public static final int scrollView = 0x7f080394;

    public static final int searchBar = 0x7f080396;

    public static final int searchResultRecyclerView = 0x7f080399;

    public static final int searchResultsFrameLayout = 0x7f08039a;

    public static final int searchResultsLayout = 0x7f08039b;

    public static final int search_listviewitem_checkbox = 0x7f0803a4;

    public static final int search_listviewitem_numresults = 0x7f0803a5;

    public static final int search_listviewitem_thumb = 0x7f0803a6;

    public static final int search_listviewitem_title = 0x7f0803a7;

    public static final int search_listviewitem_year = 0x7f0803a8;

    public static final int searchingForButton = 0x7f0803ad;

    public static final int searchingForTextView = 0x7f0803ae;

    public static final int segmentedgroup = 0x7f0803b6;

    public static final int selectionView = 0x7f0803be;

    public static final int singleMovieButton = 0x7f0803d0;

    public static final int studioYearTextView = 0x7f0803fd;

    public static final int swipeRevealLayout = 0x7f080409;

    public static final int tabLayout = 0x7f08040c;

    public static final int textInputLayout = 0x7f08042d;

    public static final int thumb = 0x7f080441;

    public static final int thumbnailImageView = 0x7f080443;

    public static final int title = 0x7f080445;

    public static final int titleTextView = 0x7f080447;

    public static final int toolbar = 0x7f08044b;

    public static final int topBar = 0x7f08044f;

    public static final int topBarFrameLayout = 0x7f080451;

    public static final int topCastTextView = 0x7f080453;

    public static final int topTextView = 0x7f080455;

    public static final int totalMoviesTextView = 0x7f080456;

    public static final int totalUpdatedTextView = 0x7f080457;

    public static final int uhdImageView = 0x7f08046e;

    public static final int umdImageView = 0x7f08046f;

    public static final int upsellCoreOnlineTextView = 0x7f080474;

    public static final int upsellView = 0x7f080475;

    public static final int vhsImageView = 0x7f08047e;

    public static final int viewModeSegmentedControl = 0x7f080480;

    public static final int warningmsg = 0x7f080490;

    public static final int willUpdateFromCoreTextView = 0x7f080493;

    public static final int writerLinearLayout = 0x7f08049d;

    public static final int year = 0x7f0804a0;

    public static final int yearTextView = 0x7f0804a2;

    public static final int youNeedToAddTextView = 0x7f0804a9;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_missing_barcode_box_set = 0x7f0b0031;

    public static final int activity_missing_barcode_movie = 0x7f0b0032;

    public static final int activity_pick_movie_for_box_set = 0x7f0b0034;

    public static final int add_boxset_option_cell = 0x7f0b0047;

    public static final int add_imdb_search = 0x7f0b0048;

    public static final int add_switch_cell = 0x7f0b004a;

    public static final int add_title_search = 0x7f0b004b;

    public static final int addauto_cantfind_cell = 0x7f0b004d;

    public static final int addauto_detail_bottomsheet = 0x7f0b004f;

    public static final int addauto_detail_bottomsheet_boxsetlayout = 0x7f0b0050;

    public static final int addauto_detail_bottomsheet_episodelayout = 0x7f0b0051;

    public static final int addauto_editions = 0x7f0b0053;

    public static final int addauto_editions_card = 0x7f0b0054;

    public static final int addauto_editions_tapeditionheader = 0x7f0b0055;

    public static final int addauto_imdb = 0x7f0b0056;

    public static final int addauto_movie_searchresults = 0x7f0b0057;

    public static final int addauto_searchresult_cell = 0x7f0b005e;

    public static final int addauto_title_phone = 0x7f0b005f;

    public static final int addauto_title_searchfragment = 0x7f0b0060;

    public static final int addauto_title_tablet = 0x7f0b0061;

    public static final int barcodesearch_listviewitem = 0x7f0b0064;

    public static final int cardview_card = 0x7f0b0068;

    public static final int cell_imdb_update_result = 0x7f0b006d;

    public static final int edit_color_view = 0x7f0b00a6;

    public static final int edit_episode = 0x7f0b00ac;

    public static final int edit_episodes = 0x7f0b00ad;

    public static final int edit_hdr_view = 0x7f0b00ae;

    public static final int fragment_addauto_another_media_dialog = 0x7f0b00d6;

    public static final int fragment_addauto_boxset_dialog = 0x7f0b00d7;

    public static final int fragment_barcodesearch = 0x7f0b00e1;

    public static final int fragment_display_actors_cell = 0x7f0b00f2;

    public static final int fragment_display_crew_cell = 0x7f0b00f3;

    public static final int fragment_edit_actors = 0x7f0b00f4;

    public static final int fragment_edit_actors_cell = 0x7f0b00f5;

    public static final int fragment_edit_add_actor_cell = 0x7f0b00f6;

    public static final int fragment_edit_add_crewmember_cell = 0x7f0b00f7;

    public static final int fragment_edit_crew = 0x7f0b00f8;

    public static final int fragment_edit_crew_cell = 0x7f0b00f9;

    public static final int fragment_manage_pick_list_boxset = 0x7f0b010a;

    public static final int fragment_manage_pick_list_detail_actor = 0x7f0b010c;

    public static final int fragment_missing_barcode_format = 0x7f0b0115;

    public static final int fragment_movie_boxset_picker = 0x7f0b0117;

    public static final int fragment_pick_media_cover = 0x7f0b011b;

    public static final int fragment_titlesearch = 0x7f0b0127;

    public static final int fragment_value_update_report = 0x7f0b0129;

    public static final int instant_search_item = 0x7f0b0133;

    public static final int listviewitem = 0x7f0b0141;

    public static final int listviewitem_formaticon = 0x7f0b0142;

    public static final int listviewitem_formaticon_small = 0x7f0b0143;

    public static final int listviewitem_formattext = 0x7f0b0144;

    public static final int listviewitem_formattext_small = 0x7f0b0145;

    public static final int listviewitem_separator = 0x7f0b0146;

    public static final int listviewitem_separator_small = 0x7f0b0147;

    public static final int missing_barcode_boxset_addmovie_cell = 0x7f0b0167;

    public static final int missing_barcode_boxset_searchresult_cell = 0x7f0b0168;

    public static final int missing_barcode_cantfind_cell = 0x7f0b0169;

    public static final int missing_barcode_confirm = 0x7f0b016a;

    public static final int missing_barcode_format_picker = 0x7f0b016b;

    public static final int missing_barcode_fragment_boxset = 0x7f0b016c;

    public static final int missing_barcode_fragment_movie = 0x7f0b016d;

    public static final int missing_barcode_pickcover_cantfind_cell = 0x7f0b016e;

    public static final int missing_barcode_pickcover_cell = 0x7f0b016f;

    public static final int missing_barcode_searchresult_cell = 0x7f0b0170;

    public static final int mpl_boxset_edit_movie_viewholder = 0x7f0b0171;

    public static final int pick_crewtype_layout = 0x7f0b0197;

    public static final int pick_crewtype_layout_cell = 0x7f0b0198;

    public static final int pick_format_button = 0x7f0b0199;

    public static final int quicksearch_item = 0x7f0b01af;

    public static final int search_actor_cell = 0x7f0b01b3;

    public static final int search_barcodecell = 0x7f0b01b4;

    public static final int search_childresult = 0x7f0b01b5;

    public static final int search_listviewitem = 0x7f0b01b6;

    public static final int search_noresults = 0x7f0b01b7;

    public static final int search_singleresult = 0x7f0b01b9;

    public static final int searchresult_cantfind = 0x7f0b01ba;

    public static final int searchresult_child = 0x7f0b01bb;

    public static final int searchresult_parent = 0x7f0b01bc;

    public static final int searchresult_single = 0x7f0b01bd;

    public static final int statistics_movie_cell = 0x7f0b01cf;

    public static final int statistics_totals = 0x7f0b01d0;

    public static final int top_search_cantfind = 0x7f0b01e7;

    public static final int upsell_view = 0x7f0b01f3;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static final int audienceratingregionlist = 0x7f0f0000;

    public static final int currencylist = 0x7f0f0005;

    public static final int submit_formats = 0x7f0f0007;

    public static final int templates = 0x7f0f0008;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f10001f;

    public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f100030;

    public static final int gcm_defaultSenderId = 0x7f10004c;

    public static final int google_api_key = 0x7f10004d;

    public static final int google_app_id = 0x7f10004e;

    public static final int google_crash_reporting_api_key = 0x7f10004f;

    public static final int google_storage_bucket = 0x7f100050;

    public static final int mainMenuAdd = 0x7f100055;

    public static final int mainMenuDesktopImport = 0x7f100058;

    public static final int pref_key_adult = 0x7f1000a4;

    public static final int pref_key_download_backdrops = 0x7f1000ad;

    public static final int pref_key_preferred_language = 0x7f1000b3;

    public static final int pref_key_set_viewing_date_on_toggle = 0x7f1000b7;

    public static final int pref_key_show_seenit_in_ui = 0x7f1000be;

    public static final int project_id = 0x7f1000c5;

    public static final int signUpAccountNeededTo = 0x7f1000c8;
  }

  public static final class xml {
    private xml() {}

    public static final int preferences = 0x7f130001;
  }
}
