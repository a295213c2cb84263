/*
 * Holds the app's shared fixed values: server base addresses copied from BuildConfig, notification
 * and permission identifiers, and keys for passed extras, JSON fields, stored preferences and
 * fragment tags. It also holds result codes, location and sync tuning numbers, and date patterns.
 * Other classes read these fields directly; ContextLogger, for example, looks up the saved email
 * under USER_EMAIL. Nearly every field is a static final primitive or String, so javac copies its
 * value into each class that reads it, and a change takes effect there only after that class is
 * rebuilt. REGION_SYNC and PAGE_SIZE are the exception: they are plain static fields, read at run
 * time and writable from anywhere in the process.
 */
package com.ralrodex.common;

public class Constants {

    /**
     * APP_VERSION and FEATURE_VERSION are plain counters with no link to BuildConfig.VERSION_CODE
     * or VERSION_NAME, so raising one leaves the others unchanged.
     */
    public static final int APP_VERSION             = 5;
    public static final int FEATURE_VERSION         = 2;

    /**
     * Both values are compile-time constants taken from BuildConfig, so Constants.BASE_URL and
     * BuildConfig.BASE_URL always hold the same string, and a new URL reaches callers only after a
     * full rebuild.
     */
    public static final String BASE_URL = BuildConfig.BASE_URL;
    public static final String BASE_URL_ALT = BuildConfig.BASE_URL_ALT;

    /**
     * Android keeps a notification channel's user settings under its id, so renaming one of these
     * creates a new channel and leaves the old settings behind. The two ids differ only by the
     * .location suffix, which keeps the location channel separate from the general one.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.ralrodex.birdlasser.ANDROID";
    public static final String NOTIFICATION_CHANNEL_ID_LOCATION = "com.ralrodex.birdlasser.ANDROID.location";
    /**
     * Posting again with the same notification id replaces the notification already shown instead
     * of adding a second one.
     */
    public static final int NOTIFICATION_ID = 444;

    /** Extra identifiers */
    public static final String EXTRA_LIFELIST_RECYCLER_LAYOUT = "lifelistRecyclerView";
    public static final String EXTRA_LIFELIST_OBSERVATION_RECYCLER_LAYOUT = "lifelistRecyclerView";
    public static final String EXTRA_LIFELIST_SPECIES_RECYCLER_LAYOUT = "lifelistSpeciesRecyclerView";
    public static final String EXTRA_TRIP_RECYCLER_LAYOUT = "tripListRecyclerView";
    public static final String EXTRA_PARKED_TRIP_RECYCLER_LAYOUT = "parkedTripListRecyclerView";
    public static final String EXTRA_HIDDEN_TRIP_RECYCLER_LAYOUT = "hiddenTripListRecyclerView";


    /**
     * A broadcast sender and its receiver match only when both use exactly this action string.
     */
    public static final String BROADCAST_ACTION                 = "com.ralrodex.common.RECEIVE_LOCATION";

    public static final String CLEMENTS_LANGUAGE_ID             = "57b45ace784a980f00bbbc87";

    /**
     * Request codes come back in the permission result callback; the two values differ, so one
     * callback can tell the location request (15) from the storage request (16).
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 15;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 16;

    //region Location Constants
    public static final String LOCATION_REGEX = "^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$";
    /**
     * LOCATION_REGEX, just above, accepts one "lat, lng" pair: an optional minus sign, digits, an
     * optional decimal part, a comma and any spaces, with nothing before or after. "-33.92, 18.42"
     * matches, with group 1 = "-33.92" and group 3 = "18.42"; "+33.92,18.42" and text with a
     * trailing space do not match.
     */
    public static final long LOCATION_OLDEST_VALID = 300000;

    /**
     * The fastest interval (1000) is set below the regular interval (6000), at one sixth of it;
     * keep that order when tuning either value.
     */
    public static final long LOCATION_INTERVAL = 6000;
    public static final long LOCATION_FASTEST_INTERVAL = 1000;
    public static final float LOCATION_MIN_ACCURACY = 50f;
    public static final float MINIMUM_DISPLACEMENT = 5f;
    //endregion

    //region Record Constants
    public static final String AUDIO_RECORD_FOLDER = "Records";
    //endregion

    //region Ralrodex Access Requests
    public static final String SKU_MEDIA_ITEMS                    = "com.birdlasser.observation.media.subscription";
    //endregion

    /** Preference IDs */
    public static final String PREFERENCE_LIFELIST = "preference_lifelist";
    public static final String PREFERENCE_CAUSE = "preference_cause";
    public static final String PREFERENCE_RARITIES = "preference_rarities";
    public static final String PREFERENCE_ATLASSING = "preference_atlassing";
    public static final String PREFERENCE_ATLAS_SEABIRDS = "preference_atlas_seabirds";
    public static final String PREFERENCE_PROFILE = "preference_profile";
    public static final String PREFERENCE_CHALLENGE = "preference_challenge";
    public static final String PREFERENCE_EBIRD = "preference_ebird";
    public static final String PREFERENCE_GENERAL = "preference_general";
    public static final String PREFERENCE_TAXONOMY_LANGUAGE = "preference_taxonomy_language";

    /** Fragment IDs */

    public static final String FRAGMENT_MAIN_PREFERENCE             = "mainPreferenceFragment";

    /** Extra data IDs */

    public static final String EXTRA_TRIP_POSITION                  = "tripPosition";
    /**
     * When these are used as Bundle or Intent keys, the writing side and the reading side must use
     * the same string; a mismatch gives a missing value rather than an error.
     */
    public static final String EXTRA_STARTED_FROM_NOTIFICATION      = "startedFromNotification";
    public static final String EXTRA_EXPANDED_STATE_MAP             = "ExpandableRecyclerAdapter.ExpandedStateMap";
    public static final String EXTRA_PLAY_MAPS                      = "playMaps";
    public static final String EXTRA_FIELD_SHEET_POSITION           = "fieldSheetPosition";
    public static final String EXTRA_FIELD_SHEET_ID                 = "fieldSheetId";
    public static final String EXTRA_ATLAS_SEABIRDS_POSITION        = "atlasSeabirdsPosition";
    public static final String EXTRA_ATLAS_SEABIRDS_ID              = "atlasSeabirdsId";
    public static final String EXTRA_ATLAS_SEABIRDS_CARD            = "atlasSeabirdsCard";
    public static final String EXTRA_FIELD_SHEET                    = "fieldSheet";
    public static final String EXTRA_TRIP_CARD_ID                   = "tripCardId";

    /** Preference identifiers */

    public static final String VIEWED_FEATURE_VERSION               = "ralrodexFeatureVersion";

    /**
     * Values already saved on a device stay under their old key string, so renaming a preference
     * key here makes existing settings read as absent.
     */
    public static final String DEVICE_APP_VERSION                   = "ralrodexUpgradeVersion";

    /**
     * TOKEN_PREFERENCE_KEY names the stored access token, while JSON_ACCESS_TOKEN ("access_token")
     * and EXTRA_ACCESS_TOKEN ("accessToken") spell the same idea differently; use the constant
     * that belongs to the layer being read.
     */
    public static final String TOKEN_PREFERENCE_KEY                 = "ralrodexAccessToken";
    public static final String USER_REGION                          = "ralrodexUserRegion";

    public static final String MAP_VIEW                             = "ralrodexMapView";
    public static final String MAP_VIEW_TYPE                        = "ralrodexMapViewType";

    public static final String USER_INCLUDE_HEARD                   = "ralrodexLifelistIncludeHeard";
    public static final String USER_REVERSE_SORT                    = "ralrodexLLSpeciesReverse";
    public static final String USER_LIFELIST_SPECIES_SORT           = "ralrodexLLSpeciesSort";
    public static final String USER_LIFELIST_OBSERVATION_SORT       = "ralrodexLLRecordSort";
    public static final String USER_LIFER_NOTIFICATION              = "ralrodexLiferShowNotification";


    /** Record view states **/

    public static final String RECORD_LOCATION_INFO_COLLAPSED       = "recordLocationInfoCollapsed";
    /**
     * Each RECORD_*_COLLAPSED key stores the collapsed flag of one section on its own, so sections
     * fold independently; USE_FULL_LOCATION sits among them without the RECORD_ prefix.
     */
    public static final String RECORD_SPECIES_ACTIVITY_COLLAPSED    = "recordSpeciesActivityCollapsed";
    public static final String RECORD_SPECIES_INFO_COLLAPSED        = "recordSpeciesInfoCollapsed";
    public static final String RECORD_ADVANCED_COLLAPSED            = "recordAdvancedCollapsed";
    public static final String USE_FULL_LOCATION                    = "useFullLocation";
    public static final String RECORD_MEDIA_COLLAPSED               = "recordMediaCollapsed";
    public static final String RECORD_BREEDING_COLLAPSED            = "recordBreedingCollapsed";
    public static final String RECORD_COLONY_COLLAPSED              = "recordColonyCollapsed";

    public static final String USER_DEFAULT_ATLASSING               = "ralrodexUserAtlassingMode";

    /**
     * JSON_ keys name fields in server payloads and EXTRA_ keys name passed values. Several pairs
     * share a string (JSON_EMAIL and EXTRA_EMAIL are both "email"), but they are separate
     * constants, so changing one leaves the other as it was.
     */
    public static final String EXTRA_COUNT                          = "itemCount";
    public static final String JSON_DATE                            = "date";
    public static final String JSON_ID                              = "_id";
    public static final String JSON_ACCESS_TOKEN                    = "access_token";
    public static final String EXTRA_ACCESS_TOKEN                   = "accessToken";
    public static final String JSON_EMAIL                           = "email";
    public static final String EXTRA_EMAIL                          = "email";
    public static final String EXTRA_FIRST_NAME                     = "firstName";
    public static final String EXTRA_LAST_NAME                      = "lastName";
    public static final String EXTRA_PASSWORD                       = "password";

    public static final String JSON_CAUSE                           = "cause";
    public static final String EXTRA_CAUSE                          = "cause";
    public static final String EXTRA_CAUSE_ACCEPT_ID                = "causeId";
    public static final String EXTRA_CAUSES                         = "causes";
    public static final String EXTRA_CAUSE_CHANGED                  = "causeChanged";
    public static final String EXTRA_CAUSE_REGION                   = "causeRegion";

    /**
     * Several keys here are short common words ("value", "update", "result", "success"), so two
     * kinds of data placed in one bundle must not use the same constant.
     */
    public static final String EXTRA_SYNC_OFFSET                    = "syncOffset";
    public static final String EXTRA_UPDATE_VALUE                   = "value";
    public static final String EXTRA_INITIAL_SYNC                   = "initialSync";
    public static final String EXTRA_USER_PROFILE                   = "userProfile";
    public static final String EXTRA_HIDDEN_TRIP_CARDS              = "hiddenTripCardList";
    public static final String EXTRA_PARKED_TRIP_CARDS              = "parkedTripCardList";

    public static final String EXTRA_LIFELIST_AREA                  = "lifelistArea";
    public static final String EXTRA_LOCATION_AREAS                 = "locationAreas";
    public static final String EXTRA_LOCATION_CHANGED               = "locationMethodChanged";
    /**
     * EXTRA_LOCATION_HOTSPOTS stores under "locationNames", so the key read back is that string,
     * not one built from the constant's name.
     */
    public static final String EXTRA_LOCATION_HOTSPOTS              = "locationNames";
    public static final String EXTRA_LOCATION_NOTIFICATION          = "ralrodexLocationNotification";
    public static final String EXTRA_UPDATE                         = "update";

    public static final String EXTRA_END_DATE                       = "endDate";
    public static final String EXTRA_START_DATE                     = "startDate";
    public static final String EXTRA_TRIP_CARDS                     = "tripCardList";
    public static final String EXTRA_TRIP_CARD_TOGGLED_ATLASSING    = "tripCardToggledAtlassing";
    public static final String EXTRA_TRIP_CARD_TOGGLED_PARKED       = "tripCardToggledParked";
    public static final String EXTRA_LIFELIST_COUNTS                = "lifelistCounts";
    public static final String EXTRA_RECORD_IDS                     = "recordIds";

    public static final String EXTRA_LOCATIONS                      = "locations";
    public static final String EXTRA_SPECIES                        = "species";
    public static final String EXTRA_SPECIES_NAMES                  = "speciesNames";
    public static final String EXTRA_SPECIES_IDS                    = "speciesIds";

    public static final String JSON_LAST_UPDATED                    = "lastUpdated";
    public static final String EXTRA_PENTAD                         = "pentad";
    public static final String EXTRA_NEW_PENTAD                     = "newPentad";
    public static final String EXTRA_RECORD_EDIT                    = "editRecord";
    public static final String EXTRA_RECORD_LIST                    = "recordList";
    public static final String EXTRA_RECORD                         = "record";
    public static final String EXTRA_LOCATION                       = "location";
    public static final String EXTRA_INCIDENTAL                     = "incidental";

    public static final String JSON_ALLOW                           = "allow";
    public static final String EXTRA_ALLOW                          = "allow";

    public static final String EXTRA_NEW_EMAIL                      = "newEmail";

    /**
     * JSON_VERIFY_PIN is the upper-case "VERIFY_PIN", unlike the camel-case keys around it, and
     * string comparisons against it are case-sensitive.
     */
    public static final String JSON_RESULT                          = "result";
    public static final String JSON_VERIFY_PIN                      = "VERIFY_PIN";
    public static final String EXTRA_RESULT                         = "result";
    public static final String EXTRA_URL                            = "url";
    public static final String EXTRA_IS_FORGOT_PASSWORD             = "isForgotPassword";
    public static final String EXTRA_FIELD                          = "field";
    public static final String EXTRA_PLAY                           = "profilePlay";
    public static final String EXTRA_CHANGED                        = "changed";
    public static final String EXTRA_UPDATED                        = "updated";
    public static final String EXTRA_FRAGMENT_TYPE                  = "fragmentType";
    public static final String EXTRA_TRIP_CARD                      = "tripCard";
    public static final String EXTRA_TRIP_EDIT                      = "tripCardEdit";
    public static final String EXTRA_SPECIES_NAME                   = "speciesName";

    public static final String EXTRA_RECEIVER                       = "receiver";
    public static final String EXTRA_SUCCESS                        = "success";
    public static final String EXTRA_TRIP_LIST_TYPE                 = "tripListType";
    public static final String EXTRA_PIN                            = "pin";
    public static final String EXTRA_RECORD_DELETE                  = "recordDelete";

    public static final String EXTRA_CODES                          = "codes";
    public static final String EXTRA_RECORD_FIELD                   = "recordField";



    /** Fragment identifiers */
    public static final String FRAGMENT_FORGOT_PASSWORD             = "fragmentForgotPassword";
    /**
     * Every fragment identifier value in this block is different, so a lookup by tag finds only
     * the fragment it names. FRAGMENT_MAP_LIST holds "fragmentMapRecordList".
     */
    public static final String FRAGMENT_RETRY                       = "fragmentRetry";
    public static final String FRAGMENT_SIGN_UP_PIN                 = "fragmentSignUpPin";
    public static final String FRAGMENT_SIGN_UP                     = "fragmentSignUp";
    public static final String FRAGMENT_CHANGE_EMAIL                = "fragmentChangeEmail";
    public static final String FRAGMENT_PROCESS_CHANGE_EMAIL        = "fragmentProcessChangeEmail";
    public static final String FRAGMENT_EXPORT_EBIRD                = "fragmentExportEBird";
    public static final String FRAGMENT_LOGIN                       = "fragmentLogin";
    public static final String FRAGMENT_START                       = "fragmentStart";

    public static final String FRAGMENT_LIFELIST_OBSERVATIONS       = "fragmentLifelistObservations";
    public static final String FRAGMENT_LIFELIST_SPECIES            = "fragmentLifelistSpecies";
    public static final String FRAGMENT_LIFELIST_REGION             = "fragmentLifelistRegion";
    public static final String FRAGMENT_LIFELIST_OBSERVATIONS_MAP   = "fragmentLifelistObservationsMap";
    public static final String FRAGMENT_TRIP_CARD                   = "fragmentTripCard";
    public static final String FRAGMENT_ATLASSING_LIST              = "fragmentAtlassingList";
    public static final String FRAGMENT_SPECIES                     = "fragmentSpecies";
    public static final String FRAGMENT_RECORD                      = "fragmentRecord";
    public static final String FRAGMENT_MAP                         = "fragmentMap";
    public static final String FRAGMENT_RECORD_LIST                 = "fragmentRecordList";
    public static final String FRAGMENT_MAP_LIST                    = "fragmentMapRecordList";

    public static final String FRAGMENT_PLAY                        = "fragmentPlay";
    public static final String FRAGMENT_ATLAS_SEABIRDS_LIST         = "fragmentAtlasSeabirdsList";

    /** Results to return to other activities/fragments */
    public static final int RESULT_USER_EMAIL                       = 101;
    /**
     * The hundreds digit groups the codes by area (1xx email, 2xx trip card, 3xx record list and
     * edit, 4xx species, 5xx field sheet, 6xx seabird atlas, 9xx settings), and the units digit
     * picks the case within it. All nine values are distinct; keep any new code distinct so a
     * receiver can tell which screen answered.
     */
    public static final int RESULT_TRIP_CARD                        = 202;
    public static final int RESULT_RECORD_LIST                      = 301;
    public static final int RESULT_RECORD_EDIT                      = 302;
    public static final int RESULT_LOG_SPECIES                      = 401;
    public static final int RESULT_SUBMIT_FIELDSHEET                = 501;
    public static final int RESULT_FIELD_SHEET_DATE_EDIT            = 502;
    public static final int RESULT_SUBMIT_ATLAS_SEABIRDS            = 601;
    public static final int RESULT_SETTINGS_LOCATION_CHANGE         = 901;

    /** Users's preference identifiers */
    public static final String USER_EMAIL                           = "ralrodexUserEmail";
    /**
     * PREFERENCES_NAME names the preferences store itself, so renaming it reads from a new, empty
     * store and leaves every key listed here unset.
     */
    public static final String PREFERENCES_NAME                     = "RalrodexPreferencesFile";
    public static final String LANGUAGE_PRIMARY                     = "ralrodexPrimaryLanguage";
    public static final String LANGUAGE_SECONDARY                   = "ralrodexSecondaryLanguage";
    public static final String LANGUAGE_TERTIARY                    = "ralrodexTertiaryLanguage";
    public static final String LANGUAGE_TAXONOMY                    = "ralrodexTaxonomy";
    public static final String LAST_EMAIL                           = "ralrodexLastEmail";
    public static final String RARITIES_NUMBER                      = "ralrodexRaritiesNumber";
    public static final String RARITIES_EMAIL                       = "ralrodexRaritiesEmail";
    public static final String FORCE_SYNC                           = "ralrodexForceSync";
    public static final String TRIP_CARD_ID                         = "ralrodexTripId";
    public static final String USER_OBSERVER_NUMBER                 = "ralrodexUserObserverID";
    /**
     * USER_OBSERVER_NUMBER_OLD is a separate key from USER_OBSERVER_NUMBER, so both values can be
     * held at once.
     */
    public static final String USER_OBSERVER_NUMBER_OLD             = "ralrodexUserObserverIDOld";
    public static final String USER_OBSERVER_NAME                   = "ralrodexUserObserverName";
    public static final String NOTIFICATION_OFF                     = "ralrodexDisableNotification";
    public static final String HIDE_NOTIFICATION                    = "ralrodexHideNotification";
    public static final String GPS_ALWAYS_ON                        = "ralrodexGPSAlwaysOn";
    public static final String ENABLE_LOCATION_NAME                 = "ralrodexEnableLocationName";
    public static final String ENABLE_COUNT_MODE                    = "ralrodexEnableCountMode";
    public static final String CHALLENGE_ENABLED                    = "ralrodexChallengeEnabled";
    /**
     * CHALLENGE_POINT, CHALLENGE_RADIUS and CHALLENGE_NAME are stored separately from
     * CHALLENGE_ENABLED; nothing here ties them together, so callers must keep the four
     * consistent.
     */
    public static final String CHALLENGE_POINT                      = "ralrodexChallengePoint";
    public static final String CHALLENGE_RADIUS                     = "ralrodexChallengeRadius";
    public static final String CHALLENGE_NAME                       = "ralrodexChallengeName";
    public static final String USER_PLAY_MAP                        = "ralrodexUserPlayMap";

    /** DB sync parameters */
    public static String REGION_SYNC                                = "all";
    /**
     * REGION_SYNC ("all"), above, and PAGE_SIZE (1000) are not final. Any class can reassign them
     * at run time, the new value is seen across the process, and it lasts until the process ends,
     * since nothing here restores the default.
     */
    public static int PAGE_SIZE                                     = 1000;
    /**
     * SYNC_INTERVAL (600000) is 120 times INITIAL_SYNC_DELAY (5000); SYNC_PENDING (1234) has no
     * arithmetic tie to either value.
     */
    public static final int INITIAL_SYNC_DELAY                      = 5000;
    public static final int SYNC_INTERVAL                           = 600000;
    public static final int SYNC_PENDING                            = 1234;

    /** DB values */
    public static final String UNIDENTIFIED_SPECIES_ID              = "52cea8b5cc00ce0000000a64";

    /**
     * The ".db" name and DATABASE_VERSION (38, at the end of the class) go together; renaming the
     * file points at a different database and leaves the data in the old one.
     */
    public static final String DATABASE_NAME                        = "ralrodex.db";

    //region Date Formatting Constants
    public static final String DATE_FULL                            = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * DATE_FULL, above, ends in an unquoted Z, which in Java date patterns prints the zone offset;
     * this pattern ends in a quoted 'Z', which prints as a plain letter. At 10:15 in a UTC+2 zone,
     * DATE_FULL gives "…T10:15:00.000+0200" and this pattern gives "…T10:15:00.000Z". The letter Z
     * states UTC truthfully only when the formatter runs in UTC.
     */
    public static final String DATE_FULL_STRING                     = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * The two date-only patterns order their fields differently, year first and month first, so
     * text written with one must be parsed with that same one.
     */
    public static final String DATE_NO_TIME                         = "yyyy-MM-dd";
    public static final String DATE_NO_TIME_AMERICAN                = "MM/dd/yyyy";
    /**
     * HH is the 0 to 23 hour field, so all the time patterns here are 24-hour; "hh" would give 1
     * to 12 with no AM/PM marker.
     */
    public static final String DATE_FULL_READABLE                   = "yyyy-MM-dd HH:mm";
    public static final String DATE_TIME_ONLY                       = "HH:mm";
    public static final String DATE_TIME_WITH_SECONDS_ONLY          = "HH:mm:ss";
    //endregion

    public static final int    DATABASE_VERSION                     = 38;
}
