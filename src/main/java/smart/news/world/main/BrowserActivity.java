/*
 * Hosts the app's in-app browser: a WebView framed by an action-bar search field, a left drawer of
 * news sites loaded through DbUtils in three groups, and an optional floating action menu. Drawer
 * clicks, search input, options-menu items, back presses and restored state all end in loadUrl or
 * loadUrlAndClearHistory, which also record homeUrl and decide whether pop-up windows are allowed.
 * Fields such as currentSite, readerMode, prevUrl and userAgentTranslate are shared state read by
 * the menu builder, back handling and dialogs, and are reset whenever another site is opened.
 * Reader mode returns through onArticleParsed after ArticleFetcher finishes, and the lifecycle
 * hooks save and restore this state across recreation.
 */
package smart.news.world.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ag.floatingactionmenu.OptionsFabLayout;

import de.jetwick.snacktory.JResult;

import news.data.NewsSiteDao;

import model.ArticleListener;
import model.Callback;
import model.MenuAction;
import model.MenuItemData;
import model.NewsSite;
import model.SiteGroup;

import settings.ArticleFetcher;
import settings.MenuItemAdapter;
import settings.SiteListAdapter;

import app.settings.AdBlocker;
import app.settings.AdSizeHelper;
import app.settings.CategoryDialog;
import app.settings.ConsentManager;
import app.settings.CountryPickerDialog;
import app.settings.CustomTabsBrowserFinder;
import app.settings.DbUtils;
import app.settings.FontSizeDialog;
import app.settings.LinkDialog;
import app.settings.NewsSettings;
import app.settings.PushHandler;
import app.settings.RateDialog;
import app.settings.UpgradeDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import smart.news.world.lite.R;

/**
 * Other components reach the activity through the overridden getWebView, onDone, onArticleParsed
 * and onLinkSelected; everything else is driven by the WebView clients and listeners wired up in
 * onCreate.
 */
public class BrowserActivity extends BaseAdActivity implements Callback,
		ArticleListener {

	/**
	 * Expansion flags for drawer groups 1 and 2, kept by the expand and collapse listeners so
	 * setupLeftDrawer can re-expand them after each rebuild; group 0 is always expanded.
	 */
	private boolean expandNewspapersGroup;
	private boolean expandBookmarksGroup;
	/**
	 * Flat list position of the checked drawer row, computed in selectSiteItem and re-checked
	 * every time setupLeftDrawer builds a new adapter.
	 */
	private int selectedItemIndex;
	/**
	 * Site opened from the drawer, or null while browsing a searched URL or the latest-news page;
	 * onCreateOptionsMenu trims its items by this value and getCurrentUrl falls back to its URL.
	 */
	private NewsSite currentSite;
	private List<SiteGroup> siteCategories;
	private DrawerLayout drawerLayout;
	private EditText searchField;
	private ExpandableListView leftDrawer;
	private ProgressBar progressBar;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Stays false until the first openSite call, so the external-browser setting is ignored for
	 * the first site opened and only applies to later drawer clicks.
	 */
	private boolean openedFromSite;
	private WebView webView;
	/**
	 * Original URL of the history entry current just after a history-clearing load, or empty when
	 * that equals currentSite's URL; canGoBackInHistory refuses to step back onto this entry.
	 */
	private String prevUrl = "";
	private WebChromeClient chromeClient;
	/**
	 * Time of the back press that showed the "press again" toast; a second press within 2000 ms of
	 * it exits.
	 */
	private long lastBackPressTime;
	private FrameLayout customViewContainer;
	/**
	 * Full-screen view handed over by onShowCustomView; non-null means it is on screen, and
	 * customViewCallback must be told when it is removed.
	 */
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private ActionBar actionBar;
	private OptionsFabLayout fab;
	private boolean fabEnabled;
	/**
	 * Read from settings only by applyAdBlockerSetting, and checked for every request in
	 * shouldInterceptRequest.
	 */
	private boolean adBlockerEnabled;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * True while the WebView shows generated reader HTML; readerSourceUrl is the last URL sent to
	 * ArticleFetcher and readerResult its parsed result, kept so toggling reader mode again on the
	 * same URL reuses it without a new fetch.
	 */
	private boolean readerMode;
	private String readerSourceUrl = "";
	private JResult readerResult;
	/**
	 * Timestamp set on pause and at creation; onResume compares the elapsed time against its
	 * 10-minute and 60-minute thresholds.
	 */
	private long pausedTime;
	/**
	 * Last URL loaded through loadUrl or the search field; long-pressing back returns to it, and
	 * it decides whether the AMP check runs after history updates.
	 */
	private String homeUrl = "";
	/**
	 * User agent in effect before translatePage swapped in the desktop one; restoreUserAgent puts
	 * it back once the page is no longer the translation page.
	 */
	private String userAgentTranslate;
	private boolean desktopUserAgent;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The theme must be set before setContentView so the inflated layout uses it. Setup order
		// matters: the action bar supplies searchField and actionBar, the WebView must exist
		// before setupDrawer loads the start page, and the drawer must exist before restoreState
		// closes it.
		setTheme(NewsSettings.getAppThemeResource(getApplicationContext()));
		setContentView(R.layout.activity_browser);
		setupActionBar();
		setupWebView();
		setupDrawer(bundle);
		initAdsIfAllowed();
	}

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		// On API 21 through 25 the override configuration is dropped and the base context's
		// configuration is kept; on all other versions it is passed to the superclass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			return;
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// ActionBarDrawerToggle has to see configuration changes to keep its indicator in step
		// with the drawer.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Goes through the chrome client so the WebView, action bar and FAB are restored; when no
	 * custom view is shown, onHideCustomView returns early and nothing changes.
	 */
	public void closeCustomView() {
		chromeClient.onHideCustomView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The drawer's context menu is not filled in; instead the packed position from the
		// ExpandableListView picks group and child, and an AlertDialog list is built and shown at
		// the end.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int listType = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		AlertDialog.Builder menuBuilder;
		if (listType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// Group headers 0 and 1 offer adding a site, as a favorite when the header is group 0;
			// group 2 offers deleting all its entries instead.
			if (group != 2) {
				List<MenuItemData> options = new ArrayList<>();
				options.add(new MenuItemData(getString(R.string.add_site),
						R.drawable.add));
				menuBuilder = new AlertDialog.Builder(this);
				menuBuilder.setAdapter(new MenuItemAdapter(this, options),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								showAddSiteDialog(group == 0);
							}
						});
			} else {
				List<MenuItemData> options = new ArrayList<>();
				options.add(new MenuItemData(getString(R.string.delete_all),
						R.drawable.delete));
				menuBuilder = new AlertDialog.Builder(this);
				menuBuilder.setAdapter(new MenuItemAdapter(this, options),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								showDeleteAllDialog();
							}
						});
			}
		} else {
			// Any packed type other than group or child returns before menuBuilder is used.
			if (listType != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				return;
			// Groups 0 and 1 get six options with the favorite label matching the site's current
			// state; group 2 rows get only edit and delete.
			final NewsSite site = siteCategories.get(group).getSites()
					.get(child);
			List<MenuItemData> options = new LinkedList<>();
			MenuItemData lastOption;
			if (group != 2) {
				options.add(!site.isFavorite() ? new MenuItemData(
						getString(R.string.add_to_favorites),
						R.drawable.favorite_add) : new MenuItemData(
						getString(R.string.remove_from_favorites),
						R.drawable.favorite_remove));
				options.add(new MenuItemData(getString(R.string.edit),
						R.drawable.edit));
				options.add(new MenuItemData(getString(R.string.delete),
						R.drawable.delete));
				options.add(new MenuItemData(
						getString(R.string.def_category_select),
						R.drawable.home));
				options.add(new MenuItemData(getString(R.string.broken_link),
						R.drawable.broken_link));
				lastOption = new MenuItemData(
						getString(R.string.external_browser_summ),
						R.drawable.country);
			} else {
				options.add(new MenuItemData(getString(R.string.edit),
						R.drawable.edit));
				lastOption = new MenuItemData(getString(R.string.delete),
						R.drawable.delete);
			}
			// The last option is appended after the branch, so the list always ends with either
			// the external-browser entry or delete.
			options.add(lastOption);
			menuBuilder = new AlertDialog.Builder(this);
			menuBuilder.setTitle(site.getName());
			menuBuilder.setAdapter(new MenuItemAdapter(this, options),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int position) {
							// The click is matched by label text rather than position. A two-entry
							// list can only come from group 2, where delete routes to
							// showDeleteBookmarkDialog (unbookmarking) instead of removing the
							// site row.
							MenuItemData option = options.get(position);
							final String menuAction = option.getLabel();
							if (options.size() == 2) {
								if (menuAction.equals(getString(R.string.edit)))
									showEditSiteDialog(site);
								else if (menuAction.equals(getString(R.string.delete)))
									showDeleteBookmarkDialog(site);
							} else if (menuAction.equals(getString(R.string.add_to_favorites))
									|| menuAction.equals(getString(R.string.remove_from_favorites))) {
								toggleFavorite(site);
							} else if (menuAction.equals(getString(R.string.def_category_select))) {
								setDefaultCategory(site);
							} else if (menuAction.equals(getString(R.string.edit))) {
								showEditSiteDialog(site);
							} else if (menuAction.equals(getString(R.string.delete))) {
								showDeleteSiteDialog(site);
							} else if (menuAction.equals(getString(R.string.broken_link))) {
								showBrokenLinkDialog(site);
							} else if (menuAction
									.equals(getString(R.string.external_browser_summ))) {
								NewsSettings.openUrl(site.getUrl(), BrowserActivity.this);
							}
						}
					});
		}
		menuBuilder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The full menu is inflated and items that do not apply are removed. Example: a
		// non-favorite, non-bookmark site outside reader mode loses remove-favorites,
		// bookmark-delete, open-online and download-offline, and the reader item keeps the
		// reader_mode icon.
		getMenuInflater().inflate(R.menu.browser_menu, menu);
		SubMenu overflowMenu = menu.findItem(R.id.menu_overflow).getSubMenu();
		if (currentSite != null) {
			if (!currentSite.isFavorite())
				overflowMenu.removeItem(R.id.action_remove_favorites);
			else
				overflowMenu.removeItem(R.id.action_favorites);
			if (!currentSite.isBookmark()) {
				overflowMenu.removeItem(R.id.action_bookmark_del);
				overflowMenu.removeItem(R.id.action_open_online);
				overflowMenu.removeItem(R.id.action_download_offline);
			} else {
				overflowMenu.removeItem(R.id.action_favorites);
				overflowMenu.removeItem(R.id.action_remove_favorites);
				overflowMenu.removeItem(R.id.action_bookmark);
				overflowMenu.removeItem(R.id.action_blr);
				overflowMenu.removeItem(R.id.action_delete_site);
				// A bookmark keeps exactly one of these: offline bookmarks offer opening online,
				// online bookmarks offer downloading for offline reading.
				if (!currentSite.isOffline())
					overflowMenu.removeItem(R.id.action_open_online);
				else
					overflowMenu.removeItem(R.id.action_download_offline);
			}
			// In reader mode the WebView holds generated HTML, so page actions are stripped and
			// the reader item switches to the web_mode icon because pressing it now leaves reader
			// mode.
			if (readerMode) {
				overflowMenu.removeItem(R.id.action_refresh);
				overflowMenu.removeItem(R.id.action_share);
				overflowMenu.removeItem(R.id.action_favorites);
				overflowMenu.removeItem(R.id.action_remove_favorites);
				overflowMenu.removeItem(R.id.action_bookmark);
				overflowMenu.removeItem(R.id.action_bookmark_del);
				overflowMenu.removeItem(R.id.action_blr);
				overflowMenu.removeItem(R.id.action_delete_site);
				overflowMenu.removeItem(R.id.action_translate);
				overflowMenu.removeItem(R.id.action_add_site);
				overflowMenu.removeItem(R.id.action_edit_site);
				menu.findItem(R.id.action_reader).setIcon(R.drawable.web_mode);
			} else {
				menu.findItem(R.id.action_reader).setIcon(R.drawable.reader_mode);
			}
		} else {
			// With no current site, every site-specific action is removed; if no page has loaded
			// at all, page actions and the reader item go too.
			overflowMenu.removeItem(R.id.action_favorites);
			overflowMenu.removeItem(R.id.action_remove_favorites);
			overflowMenu.removeItem(R.id.action_bookmark_del);
			overflowMenu.removeItem(R.id.action_blr);
			overflowMenu.removeItem(R.id.action_delete_site);
			overflowMenu.removeItem(R.id.action_edit_site);
			overflowMenu.removeItem(R.id.action_open_online);
			overflowMenu.removeItem(R.id.action_download_offline);
			if (!hasPageLoaded()) {
				overflowMenu.removeItem(R.id.action_refresh);
				overflowMenu.removeItem(R.id.action_share);
				overflowMenu.removeItem(R.id.action_bookmark);
				overflowMenu.removeItem(R.id.action_translate);
				menu.removeItem(R.id.action_reader);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long back press with a known homeUrl reloads it with history cleared; the event is
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && !homeUrl.isEmpty()) {
			Toast.makeText(getApplicationContext(), getString(R.string.home_page),
					Toast.LENGTH_SHORT).show();
			loadUrlAndClearHistory(homeUrl);
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The drawer toggle consumes the home/up button before any menu id is checked.
		if (drawerToggle.onOptionsItemSelected(menuItem)) {
			return true;
		}
		switch (menuItem.getItemId()) {
		case R.id.action_add_site: {
			logContentSelected(MenuAction.ADD_SITE);
			showAddSiteDialog(true);
			break;
		}
		case R.id.action_bookmark: {
			logContentSelected(MenuAction.BOOKMARK);
			showBookmarkDialog(null);
			break;
		}
		case R.id.action_bookmark_del: {
			showDeleteBookmarkDialog(currentSite);
			break;
		}
		case R.id.action_blr: {
			logContentSelected(MenuAction.BROKEN_SITE);
			showBrokenLinkDialog(currentSite);
			break;
		}
		case R.id.action_open_online: {
			loadUrlAndClearHistory(getCurrentUrl());
			break;
		}
		case R.id.action_download_offline: {
			downloadOffline();
			break;
		}
		case R.id.action_edit_site: {
			logContentSelected(MenuAction.EDIT_SITE);
			showEditSiteDialog(currentSite);
			break;
		}
		case R.id.action_delete_site: {
			logContentSelected(MenuAction.DELETE_SITE);
			showDeleteSiteDialog(currentSite);
			break;
		}
		case R.id.action_share: {
			logContentSelected(MenuAction.SHARE);
			NewsSettings.shareText(getCurrentUrl(), webView.getTitle(), this);
			break;
		}
		case R.id.action_reader: {
			logContentSelected(MenuAction.READER_MODE);
			// The same item both enters and leaves reader mode; onLinkSelected fetches or reuses
			// an article, or calls onBackPressed when already in reader mode.
			onLinkSelected(getCurrentUrl());
			break;
		}
		case R.id.action_refresh: {
			logContentSelected(MenuAction.REFRESH);
			webView.reload();
			break;
		}
		case R.id.action_favorites: {
			logContentSelected(MenuAction.ADD_FAVORITE);
			// Both favorite items call the same toggle; the menu shows only the one that matches
			// the site's current state.
			toggleFavorite(currentSite);
			break;
		}
		case R.id.action_remove_favorites: {
			logContentSelected(MenuAction.REMOVE_FAVORITE);
			toggleFavorite(currentSite);
			break;
		}
		case R.id.action_translate: {
			logContentSelected(MenuAction.TRANSLATE);
			translatePage();
			break;
		}
		case R.id.action_full_screen: {
			logContentSelected(MenuAction.FULLSCREEN);
			enterFullScreen();
			break;
		}
		case R.id.action_country: {
			logContentSelected(MenuAction.CHANGE_COUNTRY);
			showCountryChangeDialog();
			break;
		}
		case R.id.action_settings: {
			logContentSelected(MenuAction.SETTINGS);
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			break;
		}
		case R.id.action_exit: {
			exitApp();
			break;
		}
		}
		// Returns true for every id, including ones not listed in the switch.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null)
			webView.onPause();
		// Recorded so onResume can tell how long the activity was away.
		pausedTime = System.currentTimeMillis();
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		drawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
			// More than 600000 ms (10 minutes) away clears the cache and reloads the page; more
			// than 3600000 ms (60 minutes) also re-runs ad setup. Example: back after 15 minutes
			// reloads the page but leaves ads alone.
			if ((System.currentTimeMillis() - pausedTime) > (1000 * 60 * 10)) {
				clearCache();
				webView.reload();
			}
		}
		if (((System.currentTimeMillis() - pausedTime) > (1000 * 60 * 60))) {
			initAdsIfAllowed();
		}
		// The drawer is rebuilt on every resume so changes made on the settings screen show up.
		reloadSites();
		String settingsAction = NewsSettings
				.getSettingsAction(getApplicationContext());
		// The pending settings action is cleared before it is handled, so it runs only once even
		// if handling kills the process.
		NewsSettings.saveSettingsAction(getApplicationContext(), "");
		if (!settingsAction.isEmpty()) {
			// A theme change schedules the same intent to start 1000 ms later and then kills the
			// process, so the new activity applies the theme in onCreate.
			if (settingsAction.equals("THEME_CHANGE")) {
				AlarmManager alarmTimer = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmTimer.set(
						AlarmManager.RTC,
						System.currentTimeMillis() + 1000,
						PendingIntent.getActivity(getBaseContext(), 0,
								new Intent(getIntent()),
								PendingIntent.FLAG_UPDATE_CURRENT));
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			// The URL is captured before the drawer is reopened; after a country change the same
			// site is looked up again, and findSelectedListItem falls back to the default row when
			// the new list lacks it.
			String selectedUrl = currentSite != null ? currentSite.getUrl() : "";
			reduceClickCount(2);
			if (settingsAction.equals("COUNTRY_CHANGE")) {
				openSiteByUrl(selectedUrl);
			}
		}
		invalidateOptionsMenu();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys must match those read in restoreState; "prevUrlRm" carries readerSourceUrl and
		// "loadedUrl" the page to reload.
		savedInstanceState.putSerializable("site", currentSite);
		savedInstanceState.putInt("selItemIndex", selectedItemIndex);
		savedInstanceState.putBoolean("expandNewspapersGroup", expandNewspapersGroup);
		savedInstanceState.putBoolean("expandBookmarksGroup", expandBookmarksGroup);
		savedInstanceState.putString("prevUrl", prevUrl);
		savedInstanceState.putString("userAgentTranslate", userAgentTranslate);
		savedInstanceState.putBoolean("isAdBlockerEnabled", adBlockerEnabled);
		savedInstanceState.putBoolean("readerMode", readerMode);
		savedInstanceState.putString("prevUrlRm", readerSourceUrl);
		savedInstanceState.putString("loadedUrl",
				webView != null ? webView.getUrl() : "");
		savedInstanceState.putLong("pausedTime", pausedTime);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen closes any full-screen video and clears the WebView cache each time.
		if (isCustomViewShown())
			closeCustomView();
		clearCache();
	}

	@Override
	public void onBackPressed() {
		// Order: a full-screen video is closed first and nothing else runs. Otherwise an open
		// drawer closes, or exits on a second press within 2000 ms; then WebView history is used;
		// with no usable history a second press exits, else a toast appears and the drawer opens.
		// Example: press at t=0 with no history opens the drawer, a press at t=1500 exits, a press
		// at t=2500 only closes the drawer.
		if (isCustomViewShown()) {
			closeCustomView();
			return;
		}
		if (drawerLayout.isDrawerOpen(leftDrawer)) {
			if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
				exitApp();
			} else {
				drawerLayout.closeDrawer(leftDrawer);
			}
		} else if (canGoBackInHistory()) {
			webView.goBack();
		} else if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
			exitApp();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.press_again),
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
			showActionBar();
			drawerLayout.openDrawer(Gravity.START);
		}
		// Every path except the video one ends by clearing find-in-page highlights, reader mode,
		// the translation user agent and the FAB menu.
		clearPageMatches();
		clearReaderMode();
		restoreUserAgent();
		closeFabMenu();
	}

	@Override
	public WebView getWebView() {
		return webView;
	}

	@Override
	public void onArticleParsed(JResult result) {
		// The result is stored even on failure so a repeat request for the same URL does not
		// refetch. Reader mode is entered only when the parsed text is non-empty.
		readerResult = result;
		if (readerResult != null && readerResult.getText() != null
				&& readerResult.getText().length() > 0) {
			readerMode = true;
			StringBuilder content = new StringBuilder();
			for (String block : readerResult.getTextList()) {
				content.append("<p>").append(block).append("</p>");
			}
			// Paragraph blocks are preferred, but when their joined HTML is shorter than the plain
			// text the plain text is used. Example: two 100-character blocks give 214 characters
			// of HTML; a 450-character text wins.
			if (content.length() < readerResult.getText().length()) {
				content.delete(0, content.length());
				content.append(readerResult.getText());
			}
			String html = "<html> <head> <style> body { background-color: {background}; margin: 35px; color: {font}; font-family: Georgia,serif; word-wrap: break-word; } h1{ font-size: 55px; font-weight: bold; } div{ font-size: 50px; } </style> </head> <body> <h1>{title}</h1> <hr> <div>{body}</div> </body> </html>"
					.replace("{background}", getString(R.string.reader_background))
					.replace("{font}", getString(R.string.reader_font))
					.replace("{title}", readerResult.getTitle())
					.replace("{body}", content.toString());
			// The page is Base64 encoded so characters such as '#' or '%' in the article are not
			// treated as URL syntax by loadData.
			String readerHtml = Base64.encodeToString(
					html.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
			// The current load is stopped so it cannot replace the reader page once it finishes.
			webView.stopLoading();
			webView.invalidate();
			webView.loadData(readerHtml, "text/html; charset=utf-8", "base64");
		} else {
			readerMode = false;
			Toast.makeText(getApplicationContext(), getString(R.string.reader_mode_error),
					Toast.LENGTH_LONG).show();
		}
		invalidateOptionsMenu();
	}

	@Override
	public void onLinkSelected(String url) {
		// A new URL starts an asynchronous fetch that ends in onArticleParsed; the same URL
		// replays the cached result at once. In reader mode the call instead leaves through
		// onBackPressed, which clears readerMode.
		if (!readerMode) {
			if (!readerSourceUrl.equals(url)) {
				new ArticleFetcher(this).execute(url);
				readerSourceUrl = url;
			} else {
				onArticleParsed(readerResult);
			}
		} else {
			onBackPressed();
		}
		Toast.makeText(getApplicationContext(), getString(R.string.reader_mode_loading),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDone() {
		// Reloads the drawer with group 1 expanded, loads the start page and then hands over to
		// CategoryDialog.
		reduceClickCount(2);
		expandNewspapersGroup = true;
		reloadSites();
		loadStartPage();
		CategoryDialog.onAppLaunched(this);
	}

	private int[] findSelectedListItem(String url) {
		// The default is the first row of group 0, or of group 1 when group 0 is empty or missing;
		// it is returned unchanged when no site has the URL.
		int groupIndex = !siteCategories.isEmpty()
				&& siteCategories.get(0) != null
				&& !siteCategories.get(0).getSites().isEmpty() ? 0 : 1;
		int childIndex = 0;
		int groupCount = 0;
		// a match in a later group overrides one found in an earlier group
		for (SiteGroup group : siteCategories) {
			int siteCount = 0;
			for (NewsSite site : group.getSites()) {
				if (site.getUrl().equals(url)) {
					groupIndex = groupCount;
					childIndex = siteCount;
					break;
				}
				siteCount++;
			}
			groupCount++;
		}
		return new int[]{groupIndex, childIndex};
	}

	private void selectSiteByUrl(String url) {
		// Highlights the drawer row for the URL without loading it.
		int[] position = findSelectedListItem(url);
		selectSiteItem(position[0], position[1]);
	}

	private void exitApp() {
		clearCache();
		webView.invalidate();
		// Calls the superclass back handling directly to finish the activity, skipping the
		// overridden logic above.
		super.onBackPressed();
	}

	private void setupActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_actionbar);
		actionBar.setDisplayShowCustomEnabled(true);
		searchField = actionBar.getCustomView().findViewById(R.id.search_field);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Search input that forms a valid URL after toHttpUrl is loaded as is; anything
				// else is appended, URL-encoded, to the configured search engine URL, e.g.
				// "weather paris" becomes the search URL plus "weather%20paris".
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					drawerLayout.closeDrawer(leftDrawer);
					String location = v.getText().toString();
					String url = NewsSettings.toHttpUrl(location);
					if (!NewsSettings.isValidUrl(url)) {
						url = NewsSettings.getSearchUrl(getApplicationContext()) + Uri.encode(location);
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.news_search_engine) + " - "
										+ NewsSettings.getSearchEngine(getApplicationContext()),
								Toast.LENGTH_SHORT).show();
					}
					// Loaded straight into the WebView rather than through loadUrl, so homeUrl is
					// set by hand below and the multiple-window setting keeps its previous value.
					// currentSite is cleared because the page no longer belongs to a drawer site.
					webView.loadUrl(url);
					logContentSelected(MenuAction.BROWSE);
					hideKeyboard();
					currentSite = null;
					invalidateOptionsMenu();
					homeUrl = url;
				}
				// Returning false lets the IME finish its own handling of the action.
				return false;
			}
		});
	}

	private void setupDrawer(Bundle savedInstanceState) {
		// Starting the clock at creation keeps the first onResume from treating the launch as a
		// long absence and reloading.
		pausedTime = System.currentTimeMillis();
		siteCategories = DbUtils.getCategories(getApplicationContext());
		setupLeftDrawer();
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.string.drawer_open, R.string.drawer_close) {
			// Opening the drawer always brings the action bar back, even after enterFullScreen hid
			// it.
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				actionBar.show();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		progressBar = findViewById(R.id.loading);
		// A fresh launch loads the start page and runs one-time launch tasks; a recreation
		// restores saved fields and reloads the saved URL instead.
		if (savedInstanceState == null) {
			loadStartPage();
			actionBar.show();
			openDrawerIfNeeded();
			RateDialog.onLaunch(this);
			UpgradeDialog.checkUpgrade(this);
			PushHandler.handleIntent(this);
			new download.ConfDownloadTask(this).execute("");
			// ConsentManager.requestConsent runs only when AdSizeHelper.shouldPromptRating returns
			// true.
			if (AdSizeHelper.shouldPromptRating(this)) {
				new ConsentManager(this).requestConsent();
			}
		} else {
			restoreState(savedInstanceState);
		}
		setupFab();
		keepScreenOn();
	}

	/**
	 * Re-reading the setting on each site or start-page load means a settings change takes effect
	 * at the next load, not mid-page.
	 */
	private void applyAdBlockerSetting() {
		adBlockerEnabled = NewsSettings.isAdBlockerEnabled(getApplicationContext());
		AdBlocker.loadAdHosts(adBlockerEnabled);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		customViewContainer = findViewById(R.id.customViewContainer);
		desktopUserAgent = NewsSettings.isRequestDesktopSite(getApplicationContext());
		webView = findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			// Host lookups are cached per host and the map is synchronized because
			// shouldInterceptRequest is called on a WebView background thread, not the UI thread.
			private Map<String, Boolean> adHostCache = Collections.synchronizedMap(new HashMap<>());
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				boolean ads = false;
				if (adBlockerEnabled) {
					String host = Uri.parse(url).getHost();
					if (!adHostCache.containsKey(host)) {
						ads = AdBlocker.isAdHost(host);
						adHostCache.put(host, ads);
					} else {
						ads = adHostCache.get(host);
					}
				}
				// Requests to a host found in the ad list get AdBlocker's empty response instead
				// of going to the network.
				return ads ? AdBlocker.emptyResponse() : super
						.shouldInterceptRequest(view, url);
			}
			@Override
			public void doUpdateVisitedHistory(final WebView view, final String url,
					boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				// Only when the home page is on a news.google host: 700 ms after each history
				// update the AMP check script runs, and a JavaScript result of true triggers
				// handleLinkClick(false).
				if (isNewsGoogleUrl(homeUrl)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							view.evaluateJavascript(
									NewsSettings.getAmpCheckScript(getApplicationContext()),
									new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String s) {
											if (s != null)
												if (Boolean.parseBoolean(s))
													handleLinkClick(false);
										}
									});
						}
					}, 700);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopRefreshing();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is passed to saveLatestNewsParams before any scheme check.
				NewsSettings.saveLatestNewsParams(url, getApplicationContext());
				try {
					// External schemes become intents restricted to browsable activities, with
					// component and selector cleared so the URI cannot name a target directly;
					// returning true stops the WebView from loading them. A malformed intent URI
					// falls through to a normal load.
					if (NewsSettings.isExternalScheme(url)) {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.no_app_for_this_scheme), Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				} catch (URISyntaxException e) {
				}
				// Ordinary links show the progress bar and are left to the WebView.
				refreshConnectionState();
				handleLinkClick(false);
				progressBar.setVisibility(View.VISIBLE);
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// In desktop mode the viewport is rewritten on every resource load to a 1024px
				// layout scaled to the screen, e.g. a 412px-wide document gets initial-scale
				// 412/1024, about 0.40.
				if (desktopUserAgent) {
					String desktopModeJs = "document.querySelector('meta[name=\"viewport\"]').setAttribute('content', 'width=1024px, initial-scale=' + (document.documentElement.clientWidth / 1024));";
					view.evaluateJavascript(desktopModeJs, null);
				}
			}
		});
		chromeClient = new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				// Runs only when multiple windows are enabled, which loadUrl allows just for
				// news.google URLs. The link under the touch opens in a Custom Tab coloured with
				// the theme accent, preferring the package CustomTabsBrowserFinder returns; with
				// no handler it loads here. Returning false means no new WebView window is
				// created.
				String url = view.getHitTestResult().getExtra();
				if (url != null && !url.trim().isEmpty()) {
					try {
						Context context = view.getContext();
						CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
						builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
								.setToolbarColor(getAccentColor()).build());
						builder.setUrlBarHidingEnabled(true);
						builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
						String packageName = CustomTabsBrowserFinder.findCustomTabsPackage(context);
						CustomTabsIntent intent = builder.build();
						if (packageName != null)
							intent.intent.setPackage(packageName);
						intent.launchUrl(context, Uri.parse(url));
						refreshConnectionState();
						handleLinkClick(true);
					} catch (ActivityNotFoundException e) {
						view.loadUrl(url);
					}
				}
				return false;
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				// The page origin is the dialog title; either answer is passed to the callback
				// with retain false, so the page asks again next time.
				AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
				d.setTitle(origin);
				d.setMessage(getString(R.string.location_request));
				d.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								callback.invoke(origin, true, false);
							}
						});
				d.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								callback.invoke(origin, false, false);
							}
						});
				d.show();
			}
			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				// Nothing to undo when no custom view is shown, which makes closeCustomView safe
				// to call from onStop and back handling.
				if (customView == null)
					return;
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				customView.setVisibility(View.GONE);
				customViewContainer.removeView(customView);
				customViewCallback.onCustomViewHidden();
				customView = null;
				showActionBar();
				showFabMenu();
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar is hidden only on reaching 100; shouldOverrideUrlLoading and openSite
				// make it visible again.
				if (newProgress == 100)
					progressBar.setVisibility(View.GONE);
				super.onProgressChanged(view, newProgress);
			}
			@Override
			public void onShowCustomView(View view,
					WebChromeClient.CustomViewCallback callback) {
				// A second full-screen request while one is shown is refused immediately through
				// its own callback.
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				customView = view;
				webView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
				enterFullScreen();
				hideFabMenu();
			}
		};
		webView.setWebChromeClient(chromeClient);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Plain links open the link dialog with the href at once. For image links the href
				// is not in the hit result, so requestFocusNodeHref fills a message that
				// ActivityHandler receives. Returning false keeps the WebView's default long-press
				// handling.
				WebView.HitTestResult result = webView.getHitTestResult();
				if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
					LinkDialog.showLinkOptions(BrowserActivity.this, result.getExtra());
				} else if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					Handler handler = new ActivityHandler(BrowserActivity.this);
					Message message = handler.obtainMessage();
					webView.requestFocusNodeHref(message);
				}
				return false;
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Cached copies are served even when expired; the cache clears in onStop and after a
		// 10-minute absence in onResume bound how old they can get.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Text zoom is the font-size setting times 20 plus 100 percent, e.g. setting 0 gives 100
		// and setting 3 gives 160.
		webSettings.setTextZoom(NewsSettings.getFontSize(this) * 20 + 100);
		if (NewsSettings.isHardwareAcceleration(getApplicationContext())) {
			if (webView != null) {
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		// Applied once here; translatePage changes the user agent later and restoreUserAgent puts
		// that one back.
		if (desktopUserAgent) {
			String userAgentDesktop = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
			webSettings.setUserAgentString(userAgentDesktop);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Forced dark rendering is only available from API 29 and is applied only when dark mode
		// is chosen in settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& NewsSettings.isDarkMode(getApplicationContext())) {
			webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
		}
	}

	private void setupLeftDrawer() {
		// Called again from every reloadSites, so a new adapter and listeners are installed each
		// time and the saved check and expansion state are re-applied.
		leftDrawer = findViewById(R.id.left_drawer);
		leftDrawer.setAdapter(new SiteListAdapter(getApplicationContext(), siteCategories));
		leftDrawer.setItemChecked(selectedItemIndex, true);
		leftDrawer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Opening a site also drops reader mode, the translation user agent, the refresh
				// spinner and the FAB menu; returning true marks the click handled.
				openSite(groupPosition, childPosition);
				clearReaderMode();
				restoreUserAgent();
				stopRefreshing();
				closeFabMenu();
				return true;
			}
		});
		leftDrawer.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				if (groupPosition == 1)
					expandNewspapersGroup = true;
				if (groupPosition == 2)
					expandBookmarksGroup = true;
			}
		});
		leftDrawer.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				if (groupPosition == 1)
					expandNewspapersGroup = false;
				if (groupPosition == 2)
					expandBookmarksGroup = false;
			}
		});
		leftDrawer.expandGroup(0);
		if (expandNewspapersGroup)
			leftDrawer.expandGroup(1);
		if (expandBookmarksGroup)
			leftDrawer.expandGroup(2);
		// Long presses on drawer rows and headers go to onCreateContextMenu.
		registerForContextMenu(leftDrawer);
	}

	private void setupFab() {
		fab = findViewById(R.id.fab);
		fabEnabled = NewsSettings.isFabDisplayed(getApplicationContext());
		// When disabled the FAB is made invisible and fabEnabled stays false, so hideFabMenu and
		// showFabMenu never touch it.
		if (!fabEnabled) {
			fab.setVisibility(View.INVISIBLE);
			return;
		}
		fab.setMainFabOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeFabMenu();
			}
		});
		fab.setMiniFabSelectedListener(new OptionsFabLayout.OnMiniFabSelectedListener() {
			@Override
			public void onMiniFabSelected(MenuItem mi) {
				// The options menu closes first; actions then need a loaded page.
				closeFabMenu();
				if (!hasPageLoaded())
					return;
				switch (mi.getItemId()) {
				case R.id.fab_bookmark:
					logContentSelected(MenuAction.BOOKMARK);
					showBookmarkDialog(null);
					break;
				case R.id.fab_share:
					logContentSelected(MenuAction.SHARE);
					NewsSettings.shareText(getCurrentUrl(), webView.getTitle(), BrowserActivity.this);
					break;
				case R.id.fab_translate:
					logContentSelected(MenuAction.TRANSLATE);
					translatePage();
					break;
				case R.id.fab_font:
					logContentSelected(MenuAction.FONT_SIZE);
					FontSizeDialog.showFontSizeDialog(BrowserActivity.this, webView);
					break;
				case R.id.fab_find_in_page:
					showFindInPage();
					break;
				default:
					break;
				}
			}
		});
	}

	private void showAddSiteDialog(final boolean favorite) {
		final View addNewspaperDialog = getLayoutInflater().inflate(
				R.layout.add_newspaper, null);
		final AlertDialog.Builder d = new AlertDialog.Builder(
				BrowserActivity.this);
		d.setTitle(getString(R.string.add_site));
		d.setIcon(R.drawable.add);
		d.setView(addNewspaperDialog);
		d.setPositiveButton(getString(R.string.add),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The URL gets an http scheme added and must pass isValidUrl; a blank name
						// falls back to the URL's host, and a null country code to an empty
						// string. Favorites go through saveSite, others through insertSite.
						String siteName = ((EditText) addNewspaperDialog
								.findViewById(R.id.name)).getText().toString();
						EditText newspaperUrl = addNewspaperDialog
								.findViewById(R.id.url);
						final String url = NewsSettings
								.addHttpScheme(newspaperUrl.getText().toString());
						Toast toast;
						if (!NewsSettings.isValidUrl(url)) {
							toast = Toast.makeText(getApplicationContext(),
									getString(R.string.invalid_url),
									Toast.LENGTH_LONG);
						} else {
							if (siteName.isEmpty()) {
								siteName = NewsSettings.getHostFromUrl(url);
							}
							String countryCode = NewsSettings
									.getCountryCode(getApplicationContext());
							if (countryCode == null)
								countryCode = "";
							NewsSite site = new NewsSite(url,
									countryCode, siteName, favorite);
							if (favorite)
								new NewsSiteDao(getApplicationContext()).saveSite(site);
							else
								new NewsSiteDao(getApplicationContext()).insertSite(site);
							reloadSites();
							toast = Toast.makeText(getApplicationContext(),
									siteName + getString(R.string.added_txt),
									Toast.LENGTH_SHORT);
						}
						toast.show();
					}
				});
		d.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		d.show();
	}

	private void showFindInPage() {
		final View dialog = LayoutInflater.from(this).inflate(R.layout.find_in_page, null);
		final androidx.appcompat.app.AlertDialog.Builder d = new androidx.appcompat.app.AlertDialog.Builder(BrowserActivity.this);
		d.setTitle(getString(R.string.find_in_page));
		d.setIcon(R.drawable.browser);
		d.setView(dialog);
		final androidx.appcompat.app.AlertDialog alertDialog = d.create();
		// A negative vertical margin moves the dialog toward the top of the screen.
		alertDialog.getWindow().getAttributes().verticalMargin = -0.5f;
		alertDialog.show();
		final EditText findInPage = dialog.findViewById(R.id.find_in_page_txt);
		findInPage.requestFocus();
		findInPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The search key only closes the dialog; highlights stay until
					// clearPageMatches runs on back.
					alertDialog.cancel();
					return true;
				}
				return false;
			}
		});
		findInPage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs the search on the trimmed text, so matches follow the typed
				// text live.
				webView.findAllAsync(s.toString().trim());
			}
		});
		ImageButton findInPageNext = dialog.findViewById(R.id.next);
		findInPageNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardFor(findInPage);
				webView.findNext(true);
			}
		});
		ImageButton findInPageBack = dialog.findViewById(R.id.prev);
		findInPageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardFor(findInPage);
				webView.findNext(false);
			}
		});
	}

	private void showBookmarkDialog(final NewsSite site) {
		// Only a null site does anything; the offline choice archives the page before saving the
		// bookmark.
		if (site == null) {
			AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
			d.setTitle(getApplicationContext().getString(R.string.bookmark_info));
			d.setIcon(R.drawable.bookmarks);
			d.setPositiveButton(getApplicationContext().getString(R.string.offline_reading),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Offline files are named by the URL's hashCode plus ".mht"; openSite,
							// deleteOfflineFile and downloadOffline build the same name, so any
							// change must be made in all four places.
							webView.saveWebArchive(getFilesDir().getAbsolutePath()
									+ File.separator + webView.getUrl().hashCode() + ".mht");
							saveSite(createSiteFromPage(true));
						}
					});
			d.setNegativeButton(getApplicationContext().getString(R.string.online_reading),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveSite(createSiteFromPage(false));
						}
					});
			d.create().show();
		}
	}

	private void showDeleteAllDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
		d.setTitle(getApplicationContext().getString(R.string.delete_all)
				+ " "
				+ getApplicationContext().getString(R.string.category_bookmarks));
		d.setIcon(R.drawable.delete);
		d.setPositiveButton(getApplicationContext().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteAllBookmarks();
						Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getString(
										R.string.clean_data_msg),
								Toast.LENGTH_SHORT).show();
					}
				});
		d.setNegativeButton(getApplicationContext()
				.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		d.show();
	}

	private void reloadSites() {
		siteCategories = DbUtils.getCategories(getApplicationContext());
		setupLeftDrawer();
	}

	private void deleteAllBookmarks() {
		// Works on the group 2 list: each entry's bookmark flag is flipped, its offline file
		// removed and the change saved, and the drawer is rebuilt once at the end.
		List<NewsSite> bookmarks = siteCategories.get(2).getSites();
		NewsSiteDao bookmarkDao = new NewsSiteDao(getApplicationContext());
		for (NewsSite site : bookmarks) {
			site.setBookmark(!site.isBookmark());
			deleteOfflineFile(site);
			bookmarkDao.saveBookmark(site);
		}
		reloadSites();
	}

	private void restoreState(Bundle savedInstanceState) {
		// Runs after setupLeftDrawer, so the restored expansion flags and selection only show at
		// the next reloadSites in onResume.
		userAgentTranslate = savedInstanceState.getString("userAgentTranslate");
		expandNewspapersGroup = savedInstanceState.getBoolean("expandNewspapersGroup");
		expandBookmarksGroup = savedInstanceState.getBoolean("expandBookmarksGroup");
		selectedItemIndex = savedInstanceState.getInt("selItemIndex");
		prevUrl = savedInstanceState.getString("prevUrl");
		currentSite = (NewsSite) savedInstanceState.getSerializable("site");
		adBlockerEnabled = savedInstanceState.getBoolean("isAdBlockerEnabled");
		readerMode = savedInstanceState.getBoolean("readerMode");
		readerSourceUrl = savedInstanceState.getString("prevUrlRm");
		if (currentSite != null)
			searchField.setText(currentSite.getName());
		if (webView != null) {
			// The saved URL goes through loadUrl, so homeUrl and the multiple-window setting are
			// recomputed; the back history is not restored.
			loadUrl(savedInstanceState.getString("loadedUrl"));
		}
		if (NewsSettings.isFullScreen(getApplicationContext()))
			enterFullScreen();
		// Restored after setupDrawer reset it, so time spent before recreation still counts toward
		// onResume's thresholds.
		pausedTime = savedInstanceState.getLong("pausedTime");
		drawerLayout.closeDrawer(leftDrawer);
	}

	private void openSite(int group, int child) {
		refreshConnectionState();
		// Cleared first so an empty group leaves no current site, and the menu is refreshed in
		// that case.
		currentSite = null;
		SiteGroup groupItem = siteCategories.get(group);
		if (groupItem.getSites().size() > 0) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			applyAdBlockerSetting();
			currentSite = groupItem.getSites().get(child);
			drawerLayout.closeDrawer(leftDrawer);
			// The system browser is used only when the setting is on and a site was already opened
			// in this activity.
			if (NewsSettings.isExternalBrowser(getApplicationContext()) && openedFromSite) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(currentSite.getUrl())));
			} else {
				// Offline copies need file access enabled and load from the archive file; online
				// sites load with history cleared so back cannot return to the previous site.
				if (currentSite.isOffline()) {
					webView.getSettings().setAllowFileAccess(true);
					webView.loadUrl("file://" + getFilesDir().getAbsolutePath()
							+ File.separator + currentSite.getUrl().hashCode()
							+ ".mht");
				} else {
					loadUrlAndClearHistory(currentSite.getUrl());
				}
				searchField.setText(webView.getUrl().startsWith("file://") ? "Offline: "
						+ currentSite.getName() : currentSite.getName());
				hideKeyboard();
				if (NewsSettings.isFullScreen(getApplicationContext()))
					enterFullScreen();
			}
			openedFromSite = true;
			selectSiteItem(group, child);
		} else {
			invalidateOptionsMenu();
		}
	}

	private void openSiteByUrl(String url) {
		// When the URL is not in the drawer, the default first row is opened instead.
		int[] position = findSelectedListItem(url);
		openSite(position[0], position[1]);
	}

	private void updateBackUrl() {
		// Taken right after a history-clearing load, while the current item can still be the
		// previous page. Example: on page P, opening site S stores P; the history becomes P then
		// S, and canGoBackInHistory will not step back from S to P.
		prevUrl = "";
		if (webView.copyBackForwardList() != null
				&& webView.copyBackForwardList().getCurrentItem() != null) {
			prevUrl = webView.copyBackForwardList().getCurrentItem()
					.getOriginalUrl();
			if (currentSite != null && prevUrl.equals(currentSite.getUrl())) {
				prevUrl = "";
			}
		}
	}

	private void selectSiteItem(int group, int child) {
		// The flat position depends on which groups are expanded, so it is recomputed from the
		// packed position on each selection.
		leftDrawer.setSelectedChild(group, child, true);
		long packedPos = ExpandableListView.getPackedPositionForChild(group, child);
		selectedItemIndex = leftDrawer.getFlatListPosition(packedPos);
		leftDrawer.setItemChecked(selectedItemIndex, true);
		invalidateOptionsMenu();
	}

	private void showEditSiteDialog(final NewsSite site) {
		final View addNewspaperDialog = getLayoutInflater().inflate(
				R.layout.add_newspaper, null);
		((EditText) addNewspaperDialog.findViewById(R.id.name)).setText(site
				.getName());
		final EditText newspaperUrl = addNewspaperDialog
				.findViewById(R.id.url);
		newspaperUrl.setText(site.getUrl());
		// The URL field is shown but not editable, only selectable; its text is still re-validated
		// when saving, and a blank name falls back to the host.
		newspaperUrl.setInputType(InputType.TYPE_NULL);
		newspaperUrl.setTextIsSelectable(true);
		AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
		d.setTitle(getString(R.string.edit_site));
		d.setIcon(R.drawable.edit);
		d.setView(addNewspaperDialog);
		d.setPositiveButton(getString(R.string.edit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String name = ((EditText) addNewspaperDialog
								.findViewById(R.id.name)).getText().toString();
						EditText urlField = addNewspaperDialog
								.findViewById(R.id.url);
						String url = NewsSettings.addHttpScheme(urlField.getText().toString());
						if (!NewsSettings.isValidUrl(url)) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.invalid_url),
									Toast.LENGTH_LONG).show();
						} else {
							if (name.isEmpty())
								name = NewsSettings.getHostFromUrl(url);
							site.setName(name);
							site.setUrl(url);
							updateSite(site);
						}
					}
				});
		d.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		d.show();
	}

	private void translatePage() {
		String userCountryLang = Locale.getDefault().getLanguage();
		String lang = NewsSettings.getTranslateLanguage(getApplicationContext());
		String startingURL = "https://translate.google.com/translate?hl={locale}&ie=UTF-8&sl=auto&tl={lng}&u="
				.replace("{locale}", userCountryLang).replace("{lng}", lang);
		String translateUrl = startingURL + Uri.encode(getCurrentUrl());
		// The current user agent is saved before the desktop one is applied; loading through
		// webView.loadUrl leaves homeUrl pointing at the original page.
		userAgentTranslate = webView.getSettings().getUserAgentString();
		String userAgentDesktop = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
		webView.getSettings().setUserAgentString(userAgentDesktop);
		webView.loadUrl(translateUrl);
	}

	private void updateSite(NewsSite site) {
		// Persists the edited site, rebuilds the drawer and refreshes the menu so bookmark and
		// offline states show.
		NewsSiteDao siteDao = new NewsSiteDao(getApplicationContext());
		siteDao.updateSite(site);
		reloadSites();
		invalidateOptionsMenu();
		Toast.makeText(getApplicationContext(),
				getString(R.string.successful_update), Toast.LENGTH_SHORT).show();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		searchField.clearFocus();
	}

	private void hideKeyboardFor(EditText searchBox) {
		searchBox.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(),
				0);
	}

	/**
	 * Going back needs at least one earlier entry whose original URL differs from prevUrl, so a
	 * history-clearing load never steps back onto the page shown before it.
	 */
	private boolean canGoBackInHistory() {
		if (webView != null
				&& webView.canGoBack()
				&& webView.copyBackForwardList().getCurrentIndex() > 0
				&& !prevUrl
						.equals(webView
								.copyBackForwardList()
								.getItemAtIndex(
										webView.copyBackForwardList()
												.getCurrentIndex() - 1)
								.getOriginalUrl())) {
			return true;
		} else {
			return false;
		}
	}

	private void showCountryChangeDialog() {
		String countryCode = NewsSettings.getCountry(getApplicationContext());
		// The dialog opens with the saved country preselected at the index findCountryIndex
		// returns.
		int countryIndex = findCountryIndex(countryCode);
		CountryPickerDialog countryDialog = new CountryPickerDialog(this, true,
				countryIndex);
		countryDialog.show();
	}

	/**
	 * Resolves the theme's colorAccent so the Custom Tab toolbar matches the app.
	 */
	private int getAccentColor() {
		int color = R.color.black;
		try {
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
			color = typedValue.data;
		} catch (Exception ex) {
		}
		return color;
	}

	private void clearPageMatches() {
		if (webView != null)
			webView.clearMatches();
	}

	private void closeFabMenu() {
		if (fab != null)
			if (fab.isOptionsMenuOpened())
				fab.closeOptionsMenu();
	}

	private void stopRefreshing() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
	}

	/**
	 * Holds the activity weakly so a pending href message does not keep a finished activity alive.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<BrowserActivity> activityRef;
		private ActivityHandler(BrowserActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// requestFocusNodeHref puts the link under the "url" key of the message data.
			String url = (String) msg.getData().get("url");
			LinkDialog.showLinkOptions(activityRef.get(), url);
			super.handleMessage(msg);
		}
	}

	private NewsSite createSiteFromPage(boolean offline) {
		String countryCode = NewsSettings.getCountryCode(getApplicationContext());
		if (countryCode == null)
			countryCode = "";
		String title = webView.getTitle();
		// Titles longer than 75 characters are cut and given "...", e.g. a 90-character title
		// becomes 78 characters.
		if (title.length() > 75) {
			title = title.substring(0, 75) + "...";
		}
		NewsSite newSite = new NewsSite();
		newSite.setBookmark(true);
		newSite.setOffline(offline);
		newSite.setUrl(webView.getUrl());
		newSite.setName(title);
		newSite.setCountryCode(countryCode);
		return newSite;
	}

	private void saveSite(NewsSite site) {
		NewsSiteDao siteDao = new NewsSiteDao(getApplicationContext());
		// One save call serves both adding and removing; the site's bookmark flag decides which
		// toast appears, and an unbookmarked site stops being current.
		siteDao.saveBookmark(site);
		reloadSites();
		if (site.isBookmark()) {
			Toast.makeText(getApplicationContext(), getString(R.string.bookmarked),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.deleted_txt),
					Toast.LENGTH_SHORT).show();
			currentSite = null;
			invalidateOptionsMenu();
		}
	}

	private void deleteOfflineFile(NewsSite site) {
		try {
			// Only offline bookmarks have a file; failures while deleting are ignored.
			if (site.isOffline()) {
				File file = new File(getFilesDir().getAbsolutePath() + File.separator
						+ site.getUrl().hashCode() + ".mht");
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	private void downloadOffline() {
		// After archiving, the site is marked offline and updated, so the menu offers opening
		// online instead.
		webView.saveWebArchive(getFilesDir().getAbsolutePath()
				+ File.separator + currentSite.getUrl().hashCode() + ".mht");
		currentSite.setOffline(true);
		updateSite(currentSite);
	}

	private void hideFabMenu() {
		// These only switch between VISIBLE and INVISIBLE and do nothing when the FAB is disabled
		// in settings.
		if (fabEnabled) {
			if (fab.getVisibility() == View.VISIBLE)
				fab.setVisibility(View.INVISIBLE);
		}
	}

	private void showFabMenu() {
		if (fabEnabled) {
			if (fab.getVisibility() == View.INVISIBLE)
				fab.setVisibility(View.VISIBLE);
		}
	}

	private void showActionBar() {
		// Also resets the system UI flags set by enterFullScreen, so the status and navigation
		// bars return with the action bar.
		if (!actionBar.isShowing()) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
			actionBar.show();
		}
	}

	private boolean isNewsGoogleUrl(String url) {
		return (url != null) && (url.startsWith("http://news.google.") || url
				.startsWith("https://news.google."));
	}

	private void clearReaderMode() {
		if (readerMode) {
			readerMode = false;
			invalidateOptionsMenu();
		}
	}

	public boolean isCustomViewShown() {
		return customView != null;
	}

	private void openDrawerIfNeeded() {
		if (NewsSettings.isDrawerOpen(getApplicationContext())) {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	private void enterFullScreen() {
		// Immersive sticky mode hides the status and navigation bars until a swipe reveals them
		// briefly; the action bar returns through showActionBar or by opening the drawer.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
		actionBar.hide();
	}

	private void loadUrlAndClearHistory(String url) {
		// The current load is stopped and history cleared before the new load, and prevUrl is
		// captured last.
		webView.stopLoading();
		webView.clearHistory();
		webView.invalidate();
		loadUrl(url);
		updateBackUrl();
	}

	private void loadStartPage() {
		// The setting holds BLANK_PAGE, LATEST_NEWS or a site URL saved by setDefaultCategory; an
		// unknown URL falls back to the default drawer row.
		String defaultCategory = NewsSettings.getHomeNewspaper(getApplicationContext());
		if (defaultCategory.equals("BLANK_PAGE"))
			return;
		if (defaultCategory.equals("LATEST_NEWS")) {
			applyAdBlockerSetting();
			loadUrl(NewsSettings.getNewsUrl(getApplicationContext()));
			searchField.setText(getString(R.string.latest_news));
		} else {
			openSiteByUrl(defaultCategory);
		}
	}

	private void loadUrl(String url) {
		// Pop-up windows are allowed only for news.google pages, which is what routes their
		// new-window links to onCreateWindow.
		if (isNewsGoogleUrl(url)) {
			webView.getSettings().setSupportMultipleWindows(true);
		} else {
			webView.getSettings().setSupportMultipleWindows(false);
		}
		webView.loadUrl(url);
		homeUrl = url;
	}

	private void keepScreenOn() {
		if (NewsSettings.isKeepScreenOn(getApplicationContext())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private boolean hasPageLoaded() {
		return (webView != null && webView.getUrl() != null && !webView.getUrl().isEmpty());
	}

	private void showBrokenLinkDialog(final NewsSite site) {
		if (site == null)
			return;
		AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
		d.setTitle(site.getName());
		d.setIcon(R.drawable.broken_link);
		d.setMessage(R.string.broken_link_msg);
		d.setPositiveButton(getString(R.string.broken_link_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast toast = Toast.makeText(getApplicationContext(),
								site.getName()
										+ getString(R.string.broken_link_succ),
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
		d.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		d.show();
	}

	private void setDefaultCategory(NewsSite site) {
		NewsSettings.saveHomeNewspaper(getApplicationContext(), site.getUrl());
	}

	private void toggleFavorite(NewsSite site) {
		// The flag is flipped and saved, then the row is reselected by URL because the rebuilt
		// drawer can list the site at a different position.
		if (site != null) {
			site.setFavorite(!site.isFavorite());
			new NewsSiteDao(getApplicationContext()).saveFavorite(site);
			reloadSites();
			selectSiteByUrl(site.getUrl());
			int messageId = site.isFavorite() ? R.string.added_fav_txt
					: R.string.removed_fav_txt;
			Toast.makeText(getApplicationContext(),
					site.getName() + getString(messageId),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void clearCache() {
		// Clearing with true also removes cached files on disk.
		if (webView != null)
			webView.clearCache(true);
	}

	private void showDeleteBookmarkDialog(final NewsSite site) {
		if (site == null)
			return;
		AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
		d.setTitle(site.getName());
		d.setIcon(R.drawable.delete);
		d.setMessage(R.string.delete_bookmark_msg);
		d.setPositiveButton(getApplicationContext().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The bookmark flag is flipped before saving, so saveSite sees the new
						// state and shows the deleted toast; the offline check depends only on the
						// offline flag.
						site.setBookmark(!site.isBookmark());
						deleteOfflineFile(site);
						saveSite(site);
					}
				});
		d.setNegativeButton(getApplicationContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		d.show();
	}

	private void showDeleteSiteDialog(final NewsSite site) {
		if (site == null)
			return;
		AlertDialog.Builder d = new AlertDialog.Builder(BrowserActivity.this);
		d.setTitle(site.getName());
		d.setIcon(R.drawable.delete);
		d.setMessage(R.string.delete_conf);
		d.setPositiveButton(getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After deletion the drawer is rebuilt and the removed URL is looked up
						// again, which is no longer found and opens the default first row.
						new NewsSiteDao(getApplicationContext())
								.deleteSite(site);
						Toast toast = Toast.makeText(
								getApplicationContext(),
								site.getName()
										+ getString(R.string.deleted_txt),
								Toast.LENGTH_SHORT);
						toast.show();
						reloadSites();
						openSiteByUrl(site.getUrl());
					}
				});
		d.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		d.show();
	}

	private void restoreUserAgent() {
		// Only restores once translatePage has recorded a user agent and the page is no longer on
		// the translation site.
		if (webView != null && webView.getUrl() != null && userAgentTranslate != null) {
			if (!webView.getUrl().startsWith("https://translate.google.com")) {
				webView.getSettings().setUserAgentString(userAgentTranslate);
			}
		}
	}

	private String getCurrentUrl() {
		// Offline archives and pages with no URL fall back to the current site's stored URL, so
		// sharing and translating use the original web address.
		if (webView.getUrl() != null && !webView.getUrl().startsWith("file://")) {
			return webView.getUrl();
		}
		return currentSite.getUrl();
	}

}
