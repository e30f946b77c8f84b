/*
 * Menu and ad-failure action codes, passed with a string parameter through
 * WebActionHandler.onMenuAction.
 */
package model;

public enum MenuAction {

    READER_MODE,

    TRANSLATE,

    BOOKMARK,

    FULLSCREEN,

    SHARE,

    CHANGE_COUNTRY,

    ADD_SITE,

    INTERSTITIAL_FAILED,

    BANNER_FAILED,

    BROWSE,

    FONT_SIZE,

    REFRESH,

    BROKEN_SITE,

    DELETE_SITE,

    EDIT_SITE,

    SETTINGS,

    ADD_FAVORITE,

    REMOVE_FAVORITE;
}
