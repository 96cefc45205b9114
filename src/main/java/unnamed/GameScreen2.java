/*
 * Runs every screen outside gameplay as a state machine keyed by integer state codes, and passes
 * control to a GameScreen only while the state is the playing state. Each frame, renderFrame
 * advances a fixed-point clock, lets applyPendingState enter and set up any queued state, draws
 * the current state, and then eases the bottom bar and title banner toward targets that the state
 * set. Key and pointer handlers move the selection, send a request, or start a panel-shrinking
 * transition that drawPanel finishes by queuing nextState. Requests go to an HttpRequestThread
 * whose onResponse and onError callbacks parse the TAG=value# reply into shared fields and queue
 * the request's responseTarget screen. All form screens share one editor, which works on whichever
 * set of parallel active* arrays the entered state selected, and player id, pincode, counters,
 * progress, sound choice and three hiscore tables persist in one fixed-length record.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.media.ResourceLoader;
import app.media.SpriteImage;
import org.microemu.MIDletBridge;
import app.sprite.FrameSet;

// Menu, account and online screen flow around the game itself
public final class GameScreen2 implements NetworkListener
 {

    /**
     * Milliseconds summed from the time that renderFrame receives each frame; prevTimeMs keeps the
     * previous total, so the two together give this frame's step.
     */
    public static long prevTimeMs = 0;
    public static long timeMs = 0;

    //frame time, per frame
    public static int prevFrameDelta = 0;
    /**
     * Step of the last frame in 1/256-second units, derived from the timeMs totals in renderFrame.
     * For example, a 40 ms frame that takes timeMs from 1000 to 1040 gives 266 - 256 = 10.
     */
    public static int frameDelta = 0;

    /**
     * Running sum of frameDelta values, so 256 ticks are about one second; the animations,
     * timeouts and the multi-tap timer in this class all measure against it.
     */
    private static long ticks = 0;

    /**
     * Value of timeMs when a level started; renderFrame subtracts it from timeMs to get the whole
     * seconds reported as a level's play time.
     */
    private static long levelStartMs = 0;

    /**
     * Sine of a 256-step turn, scaled so that 1.0 is about 256, followed by 64 guard entries that
     * repeat the first quarter. buildSineTable fills it, and sin reads it with the index masked to
     * 0..255.
     */
    public static short[] sineTable = new short[256 + 64];

    /**
     * Length of the char buffer that the next setTextBuffer call creates; cycleOption sets it from
     * the field's maximum length just before it opens text entry.
     */
    private static int textCapacity = 50;

    /**
     * Value of ticks, cut to int, when the last key was typed; typeKey compares it with ticks to
     * decide whether a repeated keypad press cycles the same letter.
     */
    private int lastKeyTime;

    /**
     * Level data taken from the LEVEL field of a level-score reply. The text "0" means the server
     * has no further level, and the field is emptied once the data is handed to the game.
     */
    String levelString;

    /**
     * scrollOffset saved by beginDrag, so dragScroll can apply the whole finger movement to it
     * instead of adding up per-event deltas.
     */
    private int dragStartPos;

    /**
     * Per field of the active form: 1 lets left step a numeric value down or a cycled value back,
     * and lets right step a numeric value up; right still cycles option fields when this is 0.
     */
    int[] activeMulti;

    /**
     * True between a press above the bottom bar and its release on a scrolling text page;
     * dragScroll does nothing while it is false.
     */
    private boolean dragging;

    /**
     * Per field of the active form: 0 is numeric entry by digits, 1 is free text through the
     * multi-tap buffer, and 2 is a value cycled through activeOptions.
     */
    int[] activeModes;

    /**
     * Characters of the text field being typed; a '\0' ends the text early, and getText copies
     * only what comes before it.
     */
    private char[] textBuffer;

    /**
     * Pointer x at the start of a drag; dragScroll compares it with the scrollbar column to pick
     * the scrolling direction.
     */
    private int dragStartX;

    /**
     * Per field of the active form: the longest value that typed digits or text may reach. -1
     * appears only on cycled fields, which do not read it.
     */
    int[] activeMaxLength;

    /**
     * Keypad key (0..9) of the last multi-tap press. It is -1 after a timeout, a typed character
     * or a delete, so the next press starts a new letter.
     */
    private int lastKeyIndex;

    /**
     * On the hiscore screen, the table shown (0..2, one per difficulty); form and menu screens
     * reset it to 0 when they are entered.
     */
    int subState;

    /**
     * True while a text-mode field is open in the multi-tap buffer; keyPressed then sends every
     * key to typeKey first.
     */
    private boolean textEditing;

    private int dragStartY;

    /**
     * Per field of the active form: digits are appended only while the current numeric value is
     * below this limit, and -1 means no limit.
     */
    int[] activeLimits;

    /**
     * True while the selected form field is being edited rather than navigated. It switches the
     * bottom icons, turns the highlight to a pulsing red and changes how keyPressed reads keys.
     */
    boolean inputDone;

    /**
     * Login id kept in the settings record (up to 18 bytes); an empty id means no account is known
     * yet.
     */
    private String playerId;

    /**
     * ERRORCODE of the last server reply. 0 means success, and the response screens read it
     * together with requestFailed to choose the next screen.
     */
    int errorCode;

    BitmapFont smallFont;

    /**
     * Scroll position actually painted on text pages, in 1/256 pixels. Each frame it moves an
     * eighth of the way toward scrollOffset, which gives scrolling its inertia.
     */
    int smoothScroll;

    /**
     * Per field of the active form: the value placed in the field when numeric entry starts, for
     * example "" so a pincode is typed afresh; null keeps the current value.
     */
    String[] activeDefaults;

    /**
     * Index of the last character in textBuffer, -1 when the buffer is empty; typeKey writes at
     * this index and moves it.
     */
    private int textLength;

    /**
     * Top of the bottom softkey bar, two small-font lines above the screen bottom. Taps below it
     * act as softkeys, and taps above it reach the list or start a drag.
     */
    int softKeyBarY;

    /**
     * Numeric pincode of the account, -1 when unknown; it is sent as PC in the requests and stored
     * in the settings record.
     */
    private int passcode;

    /**
     * Upper-cased ERRORMSG of the last reply; a message longer than two characters is shown on the
     * response screen instead of moving on.
     */
    String errorMessage;

    /**
     * Number of games started, saved each time play begins; the first three plays skip the login
     * step in selectMainMenu.
     */
    private int playCount;

    String errorTitle;

    /**
     * Seconds of play summed over all games, sent as TPT at login.
     */
    private int totalPlayTime;

    /**
     * Stays 1 until the first level is completed while logged on; at that point the load-level
     * notice is shown once and the flag is saved as 0.
     */
    private int firstRun;

    /**
     * Tag-to-value pairs of the last reply, rebuilt by parseResponse with upper-cased tags.
     */
    private Hashtable responseFields;

    /**
     * Difficulty index 0..2 in the EASY, MEDIUM, HARD option order; it picks the hiscore table and
     * the maxLevels entry.
     */
    private int difficulty;

    /**
     * Per difficulty, one more than the highest stage completed, kept in the settings record;
     * start-level limits are checked against it.
     */
    int[] maxLevels;

    /**
     * Image from an ADVERT tag in the latest reply, or null. When it is set, the response screens
     * show the advertisement screen before moving on.
     */
    SpriteImage adImage;

    /**
     * Set after a successful login reply. It gates score uploads, sharing and rating, and changes
     * which notice texts and icons are shown.
     */
    boolean wantsUpload;

    /**
     * Index into soundOptions, 0 for OFF and 1 for ON, saved in the settings record.
     */
    private int soundOn;

    /**
     * True when the last request failed in transport or its reply lacked a mandatory field; the
     * response screens then show the server-error text.
     */
    private boolean requestFailed;

    /**
     * Friend's phone number read from the share form and sent as PN.
     */
    String friendPhone;

    /**
     * Position within the letters of the last keypad key, used for multi-tap cycling.
     */
    private int letterIndex;

    /**
     * Scroll position of menu and form lists in 1/256 pixels. It eases toward the selected row
     * each frame, so row n is centred when the value equals n times the row spacing, shifted left
     * by 8.
     */
    int scrollPos;

    /**
     * Set by both worker callbacks when a request finishes; each submit method clears it before
     * sending.
     */
    private boolean responded;

    /**
     * Rating indexes 0..4 (stars counted minus one), sent as R1 to R4.
     */
    int ratingOverall;

    /**
     * Address of the last request, kept in a field so it can be printed after sending.
     */
    private String requestUrl;

    int ratingGraphics;

    /**
     * Form-encoded body of the last request, built as key=value pairs joined by &.
     */
    private String requestBody;

    int ratingPlayability;

    int ratingLastability;

    /**
     * State queued when the current request's reply or error arrives; -1 means no screen change.
     */
    private int responseTarget;

    /**
     * Affiliate number from the first line of af.dat, 0 when that line is missing or not a number;
     * sent as AF.
     */
    private int affiliateId;

    /**
     * Zero-based level to start; a value of 0 loads the first level without sending a score first.
     */
    int levelIndex;

    /**
     * Kind of request in flight, which onResponse uses to pick its parsing: 0 register, 1 login, 2
     * share, 3 game over, 4 level score, 5 rating.
     */
    private int requestType;

    /**
     * Address shown on the splash screen; the second line of af.dat replaces it when that line is
     * present.
     */
    private String homepageUrl;

    /**
     * Frame index in statusIcons for the left softkey icon, -1 for none; setIcons stores it each
     * frame.
     */
    int leftIconIndex;

    BitmapFont largeFont;

    /**
     * Target scroll of text pages in 1/256 pixels. Keys and drags move it, and it is kept between
     * 0 and the text's scroll range.
     */
    int scrollOffset;

    /**
     * Per field of the active form: the values that field can cycle through; only cycled fields
     * read it.
     */
    String[][] activeOptions;

    /**
     * Edges of the content panel as last laid out by drawPanel, used for list positions,
     * hit-testing and scrollbars.
     */
    int listRight;

    /**
     * Score and stage of the game just ended, kept after game is dropped so the hiscore upload can
     * send them.
     */
    private int lastScore;

    /**
     * Text for the title banner in this frame; a length of one or less draws the banner without a
     * text box.
     */
    String titleText;

    /**
     * Seconds of the current level measured from levelStartMs, sent as GT.
     */
    private int elapsedSeconds;

    /**
     * Player handles returned by the sound manager for the back effect (and for the confirm effect
     * in okSound), loaded with the splash resources.
     */
    private Object backSound;

    private int lastLevel;

    int listBottom;

    /**
     * Three hiscore tables of ten scores each, one per difficulty, in descending order.
     */
    private int[][] hiscores;

    /**
     * State to resume after an error message, the white pause or an advertisement.
     */
    private int errorReturn;

    /**
     * True while the panel shrinks after a choice; drawPanel clears it and queues nextState once
     * the panel has collapsed. Most handlers ignore new choices in the meantime.
     */
    private boolean transitioning;

    int clipLeft;

    /**
     * State queued when the current shrinking transition ends.
     */
    private int nextState;

    int clipTop;

    /**
     * Screen to open after a successful login reply, set by whichever screen sent the player to
     * log on.
     */
    int pendingScreen;

    private String wapUrl;

    int rightIconIndex;

    /**
     * Frames drawn so far on the white pause screen; the screen moves to errorReturn after its
     * 21st frame.
     */
    private int idleFrames;

    int listLeft;

    int clipRight;

    int clipBottom;

    /**
     * Corner radius of the last drawn panel, reused for the selection bar.
     */
    int panelRadius;

    String pageTitle;

    GlyphFont logoFont;

    public final int flagLeft = 0x00000080;

    GlyphFont gamesFont;

    /**
     * Bit of the right softkey in action masks; taps in the right soft zone send it, and a typed
     * Enter is turned into it.
     */
    public final int flagRight = 0x00000040;

    public final int flagFire = 0x0000009B;

    /**
     * Height of the visible text area, refreshed while a text page is drawn and used for the
     * scroll limit.
     */
    int viewHeight;

    GlyphFont titleFont;

    /**
     * Current screen code, read by every drawing and input switch.
     */
    private int state = 0;

    int listTop;

    /**
     * State written by setScreen for applyPendingState to enter on the next frame.
     */
    private int queuedState = 0;

    SpriteImage titleImage;

    /**
     * Nonzero when queuedState is waiting to be entered; volatile because the HTTP thread calls
     * setScreen.
     */
    private volatile int pendingFlags = 0;

    FrameSet iconFrames;

    /**
     * Value of ticks when the current state was entered; it is the base of every per-state
     * animation and timeout.
     */
    private long stateStartTicks = 0;

    FrameSet statusIcons;

    /**
     * Set when a state is entered, so that the next frame restarts stateStartTicks from its own
     * ticks.
     */
    private boolean stateEntered = false;

    String[] activeLabels;

    /**
     * Value of ticks when the running transition started; from here the panel shrinks by two
     * pixels per side per tick.
     */
    private long transitionStart = 0;

    String[] activeValues;

    /**
     * Bold small system font, used for the splash addresses and set as the frame's default font.
     */
    private Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    TextBlock textPanel;

    private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * System-font line heights less two pixels of leading.
     */
    private int hudLineHeight = hudFont.getHeight() - 2;

    private int plainLineHeight = plainFont.getHeight() - 2;

    /**
     * Game in play, or null when no level is running; pause, continue and level results act on it.
     */
    private GameScreen game;

    /**
     * Multi-tap letters per keypad key, indexed by the digit; the first entry serves key 0 with a
     * space and symbols.
     */
    private String[] keyLetters = new String[]{" _0!?#*$()%&-+=~", ".@1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    private Object okSound;

    /**
     * Main menu entries; their order matches the cases of selectMainMenu.
     */
    private String[] mainMenuItems = new String[] {"PLAY", "HISCORES", "SHARE", "RATE IT", "SETTINGS", "HELP", "ABOUT", "EXIT"};

    private String[] pauseMenuItems = new String[] {"CONTINUE", "HELP", "EXIT"};

    private String[] loginChoices = new String[] {"EXISTING USER?", "NEW USER?"};

    /**
     * Message shown by the error screen, set together with errorReturn before moving there.
     */
    String errorText = "";

    String newUserText = "ARE YOU NEW TO QUADRAPLAY? ^^IF SO YOU FIRST HAVE TO REGISTER ^^IF NOT YOU CAN JUST LOGON WITH YOUR PLAYERID AND PASSCODE";

    String serverErrorText = "SORRY, THE SERVER COULD NOT BE CONTACTED ^^THIS COULD BE TEMPORARILY, OR HAS TO DO WITH INCORRECT WAP/INTERNET SETTINGS ON YOUR PHONE ^^PLEASE GO TO WWW.QUADRAPLAY.EXAMPLE TO GET THE LATEST PHONE SETTINGS FOR YOUR MOBILE";

    String timeoutText = "SORRY, THE CONNECTION HAS TIMED OUT ^^THE SERVER COULD NOT BE CONTACTED ^^IT COULD BE THAT THIS HAS TO DO WITH INCORRECT WAP/INTERNET SETTINGS ON YOUR PHONE ^^PLEASE GO TO WWW.QUADRAPLAY.EXAMPLE TO GET ADDITIONAL HELP ON THESE ISSUES";

    String logonText = "TO PLAY THIS GAME FURTHER THE PHONE NEEDS TO GO ONLINE ^^THIS IS DONE TO CHECK FOR UPDATES, UPLOAD THE LATEST HISCORES AND CHECK FOR NEWS. ^^THE DATA TRANSFERED IS KEPT TO AN ABSOLUTE MINIMUM";

    String loadLevelText = "TO PLAY THIS GAME FURTHER THE PHONE NEEDS TO GO ONLINE ^^THIS IS DONE TO UPLOAD THE CURRENT SCORES FOR THE LAST LEVEL AND TO RETRIEVE THE NEXT ONE. ^^THE DATA TRANSFERED IS KEPT TO AN ABSOLUTE MINIMUM ^^FOR OTHER LEVELS THIS MESSAGE WILL NOT BE REPEATED ANYMORE";

    String aboutText = "QUADRAPLAY ^^FREE GAMING, ONLINE COMPETITIONS & SKILL GAMING. ^^^QUADRAPLAY IS A MOBILE GAMES COMPANY DEDICATED TO CREATE HIGH QUALITY MOBILE GAMES FOR FREE. ^^QUADRAPLAY IS LOCATED IN SPRINGFIELD AND CAN BE CONTACTED THROUGH INFO@QUADRAPLAY.EXAMPLE ^^^PRESS FIRE";

    String hiscoreText = "YOU HAVE A NEW HISCORE ^^DO YOU WANT TO UPLOAD THE HISCORE AND COMPETE FOR PRICES? ^^ON WWW.QUADRAPLAY.EXAMPLE YOU CAN CHECK FOR THE CURRENT GLOBAL HISCORES";

    String notifyFriendText = "YOU CAN NOTIFY YOUR FRIEND ABOUT THIS AND THE OTHER FREE GAMES OF QUADRAPLAY. ^^FOR THIS WE'LL NEED THE MOBILE PHONE NR OF YOUR FRIEND AND WE'LL SEND HIM/HER AN INVITATION AND DOWNLOADLINK FROM YOU.";

    String notifyLoginText = "YOU CAN NOTIFY YOUR FRIEND ABOUT THIS AND THE OTHER FREE GAMES OF QUADRAPLAY. ^^HOWEVER, FOR THIS FUNCTIONALITY TO WORK YOU FIRST NEED TO BE LOGGED ON.";

    String rateText = "HELP US IMPROVE OUR GAMES BY TELLING US WHICH THINGS YOU LIKE AND DISLIKE! ^^SELECT YOUR RATINGS FOR THE VARIOUS PARTS OF THE GAME.";

    String rateLoginText = "HELP US IMPROVE OUR GAMES BY TELLING US WHICH THINGS YOU LIKE AND DISLIKE! ^^HOWEVER, FOR THIS FUNCTIONALITY TO WORK YOU FIRST NEED TO BE LOGGED ON.";

    /**
     * Country names in the same order as the options of the first registration field, so an
     * option's index also indexes countryCodes.
     */
    String[] countryNames = new String[] {"OTHER", "U.S.", "BELGIUM", "CHINA", "FRANCE", "GERMANY", "ITALY", "JAPAN", "NETHERLANDS", "SPAIN", "U.K."};

    /**
     * International dialling code for each entry of countryNames, with 0 for OTHER.
     */
    int[] countryCodes = new int[] {0, 1, 32, 86, 33, 49, 39, 81, 31, 34, 44};

    /**
     * Logon form. Like every form here, it is stored as parallel per-field arrays of labels,
     * values, options, defaults, modes, step flags, maximum lengths and limits, and entering a
     * form points the active arrays at one set.
     */
    String[] logonLabels = new String[] {"LOGIN ID:", "PINCODE:"};

    String[] logonValues = new String[] {"---", "---"};

    /**
     * null keeps the shown login id when entry starts, while "" clears the pincode so it is typed
     * anew.
     */
    String[] logonDefaults = new String[] {null, ""};

    int[] logonModes = new int[] {0, 0};

    int[] logonMulti = new int[] {0, 0};

    /**
     * The login id may be up to 14 characters; the pincode may be up to 4 digits, and a digit is
     * accepted only while the value is below 9999.
     */
    int[] logonMaxLength = new int[] {14, 4};

    int[] logonLimits = new int[] {-1, 9999};

    /**
     * Share form with a single typed phone-number field of up to 14 digits.
     */
    String[] shareLabels = new String[] {"FRIENDS PHONENR:"};

    String[] shareValues = new String[] {"---"};

    String[] shareDefaults = new String[] {""};

    int[] shareModes = new int[] {0};

    int[] shareMulti = new int[] {0};

    int[] shareMaxLength = new int[] {14};

    int[] shareLimits = new int[] {-1};

    /**
     * Start form: the level as a number stepped up to 999, and the difficulty as a cycled option.
     */
    String[] startLabels = new String[] {"START LEVEL:", "DIFFICULTY:"};

    String[] startValues = new String[] {"1", "EASY"};

    String[] startDefaults = new String[] {"", ""};

    String[][] startOptions = new String[][] {new String[0], {"EASY", "MEDIUM", "HARD"}};

    int[] startModes = new int[] {0, 2};

    int[] startMulti = new int[] {1, 1};

    int[] startMaxLength = new int[] {3, -1};

    int[] startLimits = new int[] {999, -1};

    String[] levelLabels = new String[] {"START LEVEL:"};

    String[] levelValues = new String[] {"1"};

    String[] levelDefaults = new String[] {""};

    String[][] levelOptions = new String[][] {new String[0]};

    int[] levelModes = new int[] {0};

    int[] levelMulti = new int[] {1};

    int[] levelMaxLength = new int[] {3};

    int[] levelLimits = new int[] {999};

    String[] difficultyLabels = new String[] {"DIFFICULTY:"};

    String[] difficultyValues = new String[] {"EASY"};

    String[] difficultyDefaults = new String[] {""};

    String[][] difficultyOptions = new String[][] {{"EASY", "MEDIUM", "HARD"}};

    int[] difficultyModes = new int[] {2};

    int[] difficultyMulti = new int[] {1};

    int[] difficultyMaxLength = new int[] {-1};

    int[] difficultyLimits = new int[] {-1};

    /**
     * First registration form: the country is cycled and fills the code field through
     * normalizeField, the code and phone number are typed as digits, and gender cycles between M
     * and F.
     */
    String[] registerPhoneLabels = new String[] {"COUNTRY:", "COUNTRYCODE:", "PHONE NR", "GENDER"};

    String[] registerPhoneValues = new String[] {"---", "---", "---", "M"};

    String[] registerPhoneDefaults = new String[] {"", "", "", "M"};

    String[][] registerPhoneOptions = new String[][] {{"OTHER", "U.S.", "BELGIUM", "CHINA", "FRANCE", "GERMANY", "ITALY", "JAPAN", "NETHERLANDS", "SPAIN", "U.K."}, new String[0], new String[0], {"M", "F"}};

    int[] registerPhoneModes = new int[] {2, 0, 0, 2};

    int[] registerPhoneMulti = new int[] {1, 0, 0, 1};

    int[] registerPhoneMaxLength = new int[] {-1, 4, 14, -1};

    int[] registerPhoneLimits = new int[] {-1, 9999, -1, -1};

    /**
     * Second registration form: a name typed as text of up to 10 characters, a four-digit pincode,
     * and a two-digit age that steps and is clamped to 16..99.
     */
    String[] registerNameLabels = new String[] {"NAME:", "PINCODE:", "AGE"};

    String[] registerNameValues = new String[] {"---", "---", "---"};

    String[] registerNameDefaults = new String[] {"", "", ""};

    String[][] registerNameOptions = new String[][] {new String[0], new String[0], new String[0]};

    int[] registerNameModes = new int[] {1, 0, 0};

    int[] registerNameMulti = new int[] {0, 0, 1};

    int[] registerNameMaxLength = new int[] {10, 4, 2};

    int[] registerNameLimits = new int[] {-1, 9999, 99};

    /**
     * Settings form with the sound choice; the chosen value's index in soundOptions becomes
     * soundOn.
     */
    String[] soundLabels = new String[] {"SOUND FX:"};

    String[] soundValues = new String[] {"OFF"};

    String[] soundDefaults = new String[] {null};

    String[][] soundOptions = new String[][] {{"OFF", "ON"}};

    int[] soundModes = new int[] {2};

    int[] soundMulti = new int[] {1};

    int[] soundMaxLength = new int[] {-1};

    int[] soundLimits = new int[] {-1};

    /**
     * Rating form of four cycled choices from one to five stars; the chosen index of each is sent.
     */
    String[] ratingLabels = new String[] {"OVERALL:", "GRAPHICS:", "PLAYABILITY", "LASTABILITY"};

    String[] ratingValues = new String[] {"***", "***", "***", "***"};

    String[] ratingDefaults = new String[] {null, null, null, null};

    String[][] ratingOptions = new String[][] {{"*", "**", "***", "****", "*****"}, {"*", "**", "***", "****", "*****"},
            {"*", "**", "***", "****", "*****"}, {"*", "**", "***", "****", "*****"}};

    int[] ratingModes = new int[] {2, 2, 2, 2};

    int[] ratingMulti = new int[] {1, 1, 1, 1};

    int[] ratingMaxLength = new int[] {-1, -1, -1, -1};

    int[] ratingLimits = new int[] {-1, -1, -1, -1};

    /**
     * Set by the exit menu item, the timeout screen and the open-address actions; the next
     * renderFrame closes the worker and returns -1.
     */
    private boolean exitRequested = false;

    /**
     * Selected row. On the main menu it may be any int and is reduced modulo the item count, which
     * is why menu entry starts it at -20000, a multiple of 8 that selects PLAY while leaving room
     * to wrap both ways.
     */
    int selected = 0;

    /**
     * Y of the bottom bar in 1/256 pixels, eased toward panelTargetY by drawHeader.
     */
    int panelY;

    /**
     * Height of the title banner in 1/256 pixels, eased toward titleTargetY by drawTitleBanner.
     */
    int titleY;

    int titleTargetY;

    int panelTargetY;

    /**
     * Address from the last reply's URL tag. When it is set, response and advertisement screens
     * show an icon, and the left softkey opens it.
     */
    String urlToOpen;

    /**
     * Registration answers kept between the two forms so that returning to a form shows them
     * again; -1 marks numbers not yet given.
     */
    String phoneNumber;

    String gender;

    String userName;

    int age;

    int countryCode;

    int countryIndex;

    int registerPasscode;

    /**
     * Set when a login, share or rate reply carries a nonzero error code. Play, share and rate
     * then send the player to the login choice instead of the logon form.
     */
    boolean loginFailed;

    private HttpRequestThread httpWorker;

    private Random random;

    /**
     * Builds the sine table and loads saved settings before anything reads them, places the bar
     * and banner so they ease into view, starts the HTTP worker, and queues the logo screen, which
     * the first renderFrame enters.
     */
    public GameScreen2(int startPos)
   {
        buildSineTable();

        loadSettings();

        // Both values are 8.8 fixed point: the bar starts at the screen bottom and the banner
        // starts collapsed, so the first screens ease them into place.
        panelY = panelTargetY = GameCanvas.screenHeight << 8;
        titleY = titleTargetY = 0;

        urlToOpen = "";
        phoneNumber = "";
        //default
        gender = "M";
        userName = "";
        //invalid values
        age = -1;
        countryCode = -1;
        countryIndex = -1;
        registerPasscode = -1;
        loginFailed = false;

        // Worker callbacks run on the worker's own thread and reach this object through onResponse
        // and onError.
        httpWorker = new HttpRequestThread(this);
        httpWorker.start();

        random = new Random(System.currentTimeMillis());

        // Only queued here; applyPendingState enters it during the first frame.
        setScreen(0x00000001, 0);
    }

    /**
     * Returns the typed text up to the first '\0', or the whole buffer when it is full and has no
     * terminator.
     */
    private String getText()
   {
        for (int i = 0; i < textBuffer.length; i++)
       {
            if (textBuffer[i] == '\0')
           {
                return new String(textBuffer, 0, i);
            }
        }
        return new String(textBuffer);
    }

    /**
     * Queues a state for the next applyPendingState. Any delay of 0 or more makes the flag
     * nonzero, and the delay value itself is not kept.
     */
    private void setScreen(int state, int delay)
   {
        // The HTTP thread sets screens too: the state is written before the flag that announces it.
        queuedState = state;
        pendingFlags = delay + 1;
    }

    /**
     * Enters queued states in a loop, so a state whose setup queues another (the logo's first
     * visit, response screens that forward, the level chooser) is replaced within the same frame.
     * Each pass copies queuedState into state, restarts its timer and runs the setup for that
     * state.
     */
    private void applyPendingState()
   {

        while (pendingFlags != 0)
       {
            state = queuedState;
            queuedState = 0;
            stateStartTicks = ticks;
            stateEntered = true;

            pendingFlags = 0;
            if ((pendingFlags & 0x00000004) == 0)
           {
                pendingFlags = 0;
                switch (state)
               {
                    // The first visit loads both logo fonts and detours through the white pause
                    // with errorReturn set to the logo. The logo proper is therefore entered on
                    // the second visit, when logoFont is loaded and this block is skipped.
                    case 0x00000001: //logo
                    if (logoFont == null)
                   {
                        logoFont = new GlyphFont("/logo.bin", 128);
                        gamesFont = new GlyphFont("/games.bin", 128);
                        errorReturn = 0x00000001;
                        setScreen(0x00000018, 0);
                    }
                    break;

                    case 0x00000002:
                    {
                        titleFont = new GlyphFont("/arialblack.bin", 128);
                        break;
                    }

                    case 0x00000003: //main menu
                    {

                        // We don't need these resources anymore
                        logoFont = null;
                        gamesFont = null;
                        titleImage = null;
                        Rasterizer.antialias = false;
                        int spc = smallFont.getHeight() * 2;
                        // -20000 is a multiple of 8, so PLAY is centred and up and down can wrap
                        // freely; scrollPos jumps straight there so the list does not ease in from
                        // far away.
                        selected = -20000;
                        scrollPos = spc * selected << 8;
                        // Same formula as in the splash setup, where the fonts are first loaded.
                        softKeyBarY = GameCanvas.screenHeight - smallFont.lineHeight * 4 / 2;
                        break;
                    }

                    // Each entry builds a new GameScreen at the chosen difficulty, hands it any
                    // pending level data with levelIndex, and starts the level clock. Continuing
                    // from the pause menu assigns state directly and skips this setup.
                    case 0x00000004: //start playing
                    {
                        //increase play count
                        playCount++;

                        // Saved at once so the incremented play count survives even if the game is
                        // never finished.
                        saveSettings();

                        // Create new level
                        game = new GameScreen(0);

                        game.setDifficulty(difficulty);
                        if (levelString.length() != 0)
                       {
                            game.showText(levelIndex, levelString);
                        }

                        levelString = "";

                        levelStartMs = timeMs;
                        break;
                    }

                    // Opens on the first table and resets scrolling; showHiscores builds the page
                    // text.
                    case 0x00000005: //hiscores
                    subState = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    viewHeight = 0;
                    showHiscores(subState);
                    break;

                    case 0x00000006:
                    //about
                    pageTitle = "ABOUT";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    textPanel = new TextBlock(largeFont, aboutText, 0, 0);
                    // Text pages wrap to 80% of the screen width; the painter adds a 10% left
                    // margin.
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x00000007:
                    {
                        //help
                        pageTitle = "HELP";
                        viewHeight = 0;
                        String helpLines;
                        // The help text is read from a resource as bytes and decoded with the
                        // platform's default encoding.
                        byte[] bytes = GameCanvas.loadResource("/help.txt");
                        helpLines = new String(bytes);
                        scrollOffset = smoothScroll = 0;
                        dragging = false;
                        textPanel = new TextBlock(largeFont, helpLines, 0, 0);
                        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        break;
                    }

                    case 0x00000008: //settings
                    {
                        subState = 0;
                        inputDone = false;
                        // soundOn comes from the settings record, so it is clamped into the option
                        // range before its text is shown.
                        int optionsValue = soundOn;
                        if (optionsValue < 0)
                       {
                            optionsValue = 0;
                        }
                        if (optionsValue >= soundOptions[0].length)
                       {
                            optionsValue = soundOptions[0].length - 1;
                        }
                        //put selected option in field
                        soundValues[0] = soundOptions[0][optionsValue];
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        // Row 0 is selected, and clampScroll then pulls the list so the first
                        // field sits near the panel top.
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        //select menu
                        activeLabels = soundLabels;
                        activeValues = soundValues;
                        activeOptions = soundOptions;
                        activeDefaults = soundDefaults;
                        activeModes = soundModes;
                        activeMulti = soundMulti;
                        activeMaxLength = soundMaxLength;
                        activeLimits = soundLimits;
                        break;
                    }

                    case 0x00000009:
                    //logon screen
                    pageTitle = "LOGON";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    textPanel = new TextBlock(largeFont, logonText, 0, 0);
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x0000000D: //existing or new user
                    {
                        subState = 0;
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        break;
                    }

                    case 0x0000000E: //logon fields
                    {
                        subState = 0;
                        inputDone = false;
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        //fill login fields
                        logonValues[0] = playerId;
                        if (passcode != -1)
                       {
                            logonValues[1] = "" + passcode;
                        }
                        //select menu
                        activeLabels = logonLabels;
                        activeValues = logonValues;
                        activeOptions = null;
                        activeDefaults = logonDefaults;
                        activeModes = logonModes;
                        activeMulti = logonMulti;
                        activeMaxLength = logonMaxLength;
                        activeLimits = logonLimits;
                        break;
                    }

                    case 0x0000000F: //register phase 1
                    {
                        subState = 0;
                        inputDone = false;
                        // The saved country index, clamped to the option list, picks the country
                        // text; -1 from a fresh start shows the first option.
                        int country = countryIndex;

                        if (country < 0)
                       {
                            country = 0;
                        }
                        if (country >= registerPhoneOptions[0].length)
                       {
                            country = registerPhoneOptions[0].length - 1;
                        }
                        //fill fields
                        registerPhoneValues[0] = registerPhoneOptions[0][country];
                        if (countryCode != -1)
                       {
                            registerPhoneValues[1] = "" + countryCode;
                        }
                        if (phoneNumber.length() == 0)
                       {
                            registerPhoneValues[2] = phoneNumber;
                        }
                        registerPhoneValues[3] = gender;
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        //select menu
                        activeLabels = registerPhoneLabels;
                        activeValues = registerPhoneValues;
                        activeOptions = registerPhoneOptions;
                        activeDefaults = registerPhoneDefaults;
                        activeModes = registerPhoneModes;
                        activeMulti = registerPhoneMulti;
                        activeMaxLength = registerPhoneMaxLength;
                        activeLimits = registerPhoneLimits;
                        break;
                    }

                    case 0x00000010: //register phase 2
                    {
                        subState = 0;
                        inputDone = false;
                        //fill fields
                        if (userName.length() > 0)
                       {
                            registerNameValues[0] = userName;
                        }
                        if (registerPasscode != -1)
                       {
                            registerNameValues[1] = "" + registerPasscode;
                        }
                        if (age != -1)
                       {
                            registerNameValues[2] = "" + age;
                        }
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        //select menu
                        activeLabels = registerNameLabels;
                        activeValues = registerNameValues;
                        activeOptions = registerNameOptions;
                        activeDefaults = registerNameDefaults;
                        activeModes = registerNameModes;
                        activeMulti = registerNameMulti;
                        activeMaxLength = registerNameMaxLength;
                        activeLimits = registerNameLimits;
                        break;
                    }

                    // Shows the errorText set by the validator that sent the player here; fire or
                    // back then returns to errorReturn.
                    case 0x00000011: //message screen
                    pageTitle = "ERROR";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    textPanel = new TextBlock(largeFont, errorText, 0, 0);
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    // Every response screen is set up the same way, in priority order. A transport
                    // failure shows the server-error text, and a server message longer than two
                    // characters is shown under its title. An advertisement is shown first, with
                    // errorReturn pointing at the next screen. Otherwise success moves straight
                    // on, while a nonzero error code shows a generic message.
                    case 0x00000012: //server responses
                    case 0x00000013:
                    case 0x00000014:
                    case 0x0000001C:
                    case 0x00000020:
                    case 0x00000022:
                    case 0x00000025:
                    {
                        if (requestFailed)
                       {
                            pageTitle = "ERROR";
                            viewHeight = 0;
                            scrollOffset = smoothScroll = 0;
                            dragging = false;
                            textPanel = new TextBlock(largeFont, serverErrorText, 0, 0);
                            textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        }
                        else if (errorMessage != null && errorMessage.length() > 2)
                       {
                            pageTitle = errorTitle;
                            viewHeight = 0;
                            scrollOffset = smoothScroll = 0;
                            dragging = false;
                            textPanel = new TextBlock(largeFont, errorMessage, 0, 0);
                            textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                        } //check if there is an advertisement image to show
                        else if (adImage != null)
                       {
                            if (state == 0x00000012)
                           {
                                // After the advertisement the logon form opens, and a successful
                                // login then leads to the level chooser.
                                pendingScreen = 0x00000021;
                                errorReturn = 0x0000000E;
                            }
                            if (state == 0x00000013)
                           {
                                // A good login marks the player as logged on and resumes the
                                // screen that asked for the login.
                                wantsUpload = true;
                                errorReturn = pendingScreen;
                            }
                            if (state == 0x00000022)
                           {
                                // The reply to the previous level's score carries the next level.
                                // "0" means there is none, so the menu comes next instead of the
                                // loader.
                                if (levelString.compareTo("0") != 0)
                               {
                                    errorReturn = 0x00000016;
                                }
                                else
                               {
                                    errorReturn = 0x00000003;
                                }
                            }
                            if (state == 0x00000014)
                           {
                                errorReturn = 0x00000003;
                            }
                            if (state == 0x0000001C)
                           {
                                errorReturn = 0x0000001D;
                            }
                            if (state == 0x00000020)
                           {
                                errorReturn = 0x00000003;
                            }
                            if (state == 0x00000025)
                           {
                                errorReturn = 0x00000003;
                            }
                            //show the advertisement first
                            setScreen(0x0000000C, 0);
                        }
                        else
                       {
                            //no ad image and no error code, so jump to the next state
                            if (errorCode == 0)
                           {
                                if (state == 0x00000012)
                               {
                                    pendingScreen = 0x00000021;
                                    setScreen(0x0000000E, 0);
                                }
                                if (state == 0x00000013)
                               {
                                    wantsUpload = true;
                                    setScreen(pendingScreen, 0);
                                }
                                if (state == 0x00000022)
                               {
                                    if (levelString.compareTo("0") != 0)
                                   {
                                        setScreen(0x00000016, 0);
                                    }
                                    else
                                   {
                                        setScreen(0x00000003, 0);
                                    }
                                }
                                if (state == 0x00000014)
                               {
                                    setScreen(0x00000003, 0);
                                }
                                if (state == 0x00000020)
                               {
                                    setScreen(0x00000003, 0);
                                }
                                if (state == 0x00000025)
                               {
                                    setScreen(0x00000003, 0);
                                }
                                if (state == 0x0000001C)
                               {
                                    setScreen(0x0000001D, 0);
                                }
                            }
                            else
                           {
                                //there is an error message to show
                                pageTitle = errorTitle;
                                viewHeight = 0;
                                scrollOffset = smoothScroll = 0;
                                dragging = false;
                                textPanel = new TextBlock(largeFont, "AN ERROR HAS OCCURRED ^^PLEASE DOUBLE CHECK THE DATA YOU HAVE ENTERED AND TRY AGAIN... ^^STILL HAVING PROBLEMS? GO TO WWW.QUADRAPLAY.EXAMPLE FOR OUR COMMON PROBLEMS AND SOLUTIONS PAGE", 0, 0);
                                textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                            }
                        }
                        break;
                    }

                    case 0x00000015: //you have a new hiscore screen
                    pageTitle = "HISCORE";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    textPanel = new TextBlock(largeFont, hiscoreText, 0, 0);
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x00000017: //time out screen
                    pageTitle = "TIMEOUT";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    textPanel = new TextBlock(largeFont, timeoutText, 0, 0);
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x00000018: //short white pause
                    // Counts frames from zero; the drawing code moves on to errorReturn after 21
                    // frames.
                    idleFrames = 0;
                    break;

                    case 0x00000019: //pause menu
                    {
                        subState = 0;
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        break;
                    }

                    case 0x0000001A: //go online to load the next level screen
                    // Gameplay palette and outline settings are cleared before menu drawing
                    // resumes.
                    Rasterizer.palette = null;
                    Rasterizer.outline = false;
                    pageTitle = "LOAD LEVEL";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    textPanel = new TextBlock(largeFont, loadLevelText, 0, 0);
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x0000001D: //continue with the next level
                    // Assigning state directly keeps the existing game instead of re-entering the
                    // start-playing setup, which would create a new one. The title is shown only
                    // when a real level arrived.
                    if (game != null)
                   {
                        //notify game screen of new level
                        if (levelString.compareTo("0") != 0)
                       {
                            game.showTitle(levelString);
                            levelString = "";
                        }
                        //return to game
                        state = 0x00000004;
                    }
                    else
                   {
                        //no game to continue so back to main menu
                        setScreen(0x00000003, 0);
                    }
                    break;

                    case 0x0000001E: //share screen
                    pageTitle = "SHARE";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    // Logged-on players get the invitation text; others get a notice that they
                    // must log on first.
                    if (wantsUpload)
                   {
                        textPanel = new TextBlock(largeFont, notifyFriendText, 0, 0);
                    }
                    else
                   {
                        textPanel = new TextBlock(largeFont, notifyLoginText, 0, 0);
                    }
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x0000001F: //enter friend details for sharing
                    {
                        // Clears the stored number; the form still shows its own shareValues text.
                        friendPhone = "";
                        subState = 0;
                        inputDone = false;
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        //select menu
                        activeLabels = shareLabels;
                        activeValues = shareValues;
                        activeOptions = null;
                        activeDefaults = shareDefaults;
                        activeModes = shareModes;
                        activeMulti = shareMulti;
                        activeMaxLength = shareMaxLength;
                        activeLimits = shareLimits;
                        break;
                    }

                    case 0x00000021: //choose level and difficulty
                    {
                        // Any old level text is cleared, and updateSubState toggles subState
                        // between 0 and 1.
                        levelString = "";
                        subState = 0;
                        updateSubState();

                        // With these literal operands the test holds, so entering this state
                        // queues the loading screen and leaves the switch.
                        if (1 != 0 || maxLevels[0] <= 0 && maxLevels[1] <= 0 && maxLevels[2] <= 0)
                       {
                            if (1 != 0)
                           {
                                //nothing to choose, load the level directly
                                setScreen(0x00000016, 0);
                                break;
                            }
                        }

                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();

                        if (1 == 0)
                       {
                            if (1 == 0)
                           {
                                startValues[0] = "" + (levelIndex + 1);

                                //difficulty
                                switch (this.difficulty)
                               {
                                    case 1:
                                    startValues[1] = "MEDIUM";
                                    break;
                                    case 2:
                                    startValues[1] = "HARD";
                                    break;
                                    default:
                                    startValues[1] = "EASY";
                                    break;
                                }
                                //select menu
                                activeLabels = startLabels;
                                activeValues = startValues;
                                activeOptions = startOptions;
                                activeDefaults = startDefaults;
                                activeModes = startModes;
                                activeMulti = startMulti;
                                activeMaxLength = startMaxLength;
                                activeLimits = startLimits;
                            }
                        }
                        if (0 == 0)
                       {
                            if (1 == 0)
                           {
                                //current level
                                startValues[0] = "" + (levelIndex + 1);
                                //select menu
                                activeLabels = levelLabels;
                                activeValues = levelValues;
                                activeOptions = levelOptions;
                                activeDefaults = levelDefaults;
                                activeModes = levelModes;
                                activeMulti = levelMulti;
                                activeMaxLength = levelMaxLength;
                                activeLimits = levelLimits;
                            }
                        }
                        if (1 == 0)
                       {
                            if (0 == 0)
                           {
                                //difficulty
                                switch (this.difficulty)
                               {
                                    case 1:
                                    startValues[0] = "MEDIUM";
                                    break;
                                    case 2:
                                    startValues[0] = "HARD";
                                    break;
                                    default:
                                    startValues[0] = "EASY";
                                    break;
                                }
                                //select menu
                                activeLabels = difficultyLabels;
                                activeValues = difficultyValues;
                                activeOptions = difficultyOptions;
                                activeDefaults = difficultyDefaults;
                                activeModes = difficultyModes;
                                activeMulti = difficultyMulti;
                                activeMaxLength = difficultyMaxLength;
                                activeLimits = difficultyLimits;
                            }
                        }
                        break;
                    }

                    case 0x00000023: //rate it screen
                    pageTitle = "RATE IT";
                    viewHeight = 0;
                    scrollOffset = smoothScroll = 0;
                    dragging = false;
                    if (wantsUpload)
                   {
                        textPanel = new TextBlock(largeFont, rateText, 0, 0);
                    }
                    else
                   {
                        textPanel = new TextBlock(largeFont, rateLoginText, 0, 0);
                    }
                    textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
                    break;

                    case 0x00000024: //enter ratings
                    {
                        subState = 0;
                        inputDone = false;
                        int spc = smallFont.getHeight() * 2;
                        selected = 0;
                        scrollPos = spc * selected << 8;
                        clampScroll();
                        //select menu
                        activeLabels = ratingLabels;
                        activeValues = ratingValues;
                        activeOptions = ratingOptions;
                        activeDefaults = ratingDefaults;
                        activeModes = ratingModes;
                        activeMulti = ratingMulti;
                        activeMaxLength = ratingMaxLength;
                        activeLimits = ratingLimits;
                        break;
                    }

                    case 0x00000032: //load resources and show the splash
                    {
                        // Splash setup loads the menu images, fonts and sounds, applies the saved
                        // sound choice, and lets the first three lines of af.dat override the
                        // affiliate number and the two addresses shown.
                        titleImage = ResourceLoader.loadImage("/title", true);
                        iconFrames = FrameSet.load("/icon.bin", 0, null, null);
                        statusIcons = FrameSet.load("/icons.bin", 0, null, null);
                        smallFont = new BitmapFont("/menufont1.bin", 32);
                        largeFont = new BitmapFont("/menufont2.bin", 32);
                        // Players are loaded once here and reused by every menu sound.
                        okSound = SoundManager.getInstance().loadPlayer("/ok");
                        backSound = SoundManager.getInstance().loadPlayer("/back");
                        // The saved sound choice takes effect before the first menu sound plays.
                        if (soundOn == 0)
                       {
                            SoundManager.setEnabled(false);
                        }
                        else
                       {
                            SoundManager.setEnabled(true);
                        }
                        affiliateId = 0;
                        homepageUrl = "WWW.QUADRAPLAY.EXAMPLE";
                        wapUrl = "WAP.QUADRAPLAY.EXAMPLE";
                        //first lines of the config file override the defaults
                        String affiliate = readConfigLine(0);
                        // A missing line keeps the default, and a non-numeric line gives 0.
                        if (affiliate != null)
                       {
                            try
                           {
                                affiliateId = Integer.parseInt(affiliate);
                            }
                            catch (Exception e)
                           {
                                affiliateId = 0;
                            }
                        }
                        String homepage = readConfigLine(1);
                        if (homepage != null)
                       {
                            homepageUrl = homepage;
                        }
                        String wap = readConfigLine(2);
                        if (wap != null)
                       {
                            wapUrl = wap;
                        }
                        // Computed here because smallFont exists only from this point on.
                        softKeyBarY = GameCanvas.screenHeight - smallFont.lineHeight * 4 / 2;
                        break;
                    }

                    default:
                    break;
                }
            }
        }
    }

    /**
     * Builds the page for one difficulty's table as ten numbered lines, each followed by the
     * page's line-break marker, and wraps it to 80% of the screen width.
     */
    private void showHiscores(int difficulty)
   {
        pageTitle = "HISCORES";
        String s = "";
        for (int i = 0; i < 10; i++)
       {
            s = s + "" + (i + 1) + ") - " + hiscores[difficulty][i] + " ^^";
        }

        textPanel = new TextBlock(largeFont, s, 0x00000001, 0);
        textPanel.setSize(GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight);
    }

    /**
     * Stops a list from hanging below its first row and returns the distance that drives the form
     * scrollbar. start is the screen y where row 0 would be drawn, and end is one sixteenth of the
     * screen below the panel top. If start is lower, scrollPos is pushed so row 0 lands on end and
     * 0 is returned. For example, listTop 40, listBottom 200, screen height 320, font height 10
     * and scrollPos 0 give start 115, end 60, a 55-pixel push and a result of 0.
     */
    private int clampScroll()
   {
        int start = (0 - (scrollPos >> 8)) - (largeFont.getHeight() / 2) + ((listBottom - listTop) / 2) + listTop;
        int end = listTop + (GameCanvas.screenHeight / 16);

        if (start > end)
       {
            scrollPos -= (end - start) << 8;
            start += end - start;
        }

        return end - start;
    }

    /**
     * Draws the bar behind the row at list offset offset, using the same centring as the list
     * drawing. When red is set, the green and blue parts pulse with sin(ticks); for example, r =
     * 128 gives the colour 255, 212, 169.
     */
    private void drawSelection(Graphics g, int offset, boolean red)
   {

        //determine all screen coordinates
        int lft = listLeft;
        int rt = listRight;

        // The bar is inset by a tenth of the panel width on each side and is two small-font lines
        // tall, centred on the row.
        int spc = (rt - lft) / 10;

        int lft2 = (lft + spc);
        int rt2 = (rt - spc);
        int bot2 = smallFont.getHeight() * 10 / 5;

        int y = offset;
        y -= (scrollPos >> 8);
        y += ((listBottom - listTop) / 2) + listTop;

        if (red == true)
       {
            int r = sin(((int) ticks) & 0x000000FF);

            g.setColor(0x00FF, 0x00CC + (r / 16), 0x0099 + (r / 8));
        }
        else
       {
            g.setColor(227, 227, 227);
        }

        g.fillRoundRect(lft2, y - (bot2 / 2), rt2 - lft2, bot2, panelRadius, panelRadius);

        //draw outline
        g.setColor(100, 100, 100);
        g.drawRoundRect(lft2, y - (bot2 / 2), rt2 - lft2, bot2, panelRadius, panelRadius);
    }

    /**
     * Because the first operand is the literal false, this flips subState from 0 to 1 and from 1
     * back to 0; other values stay as they are.
     */
    private void updateSubState()
   {
        if ((1 == 0 && maxLevels[difficulty] > 0) || subState != 0)
       {
            if ((1 != 0) && subState == 1)
           {
                subState = 0;
            }
        }
        else
       {
            subState = 1;
        }
    }

    /**
     * Fills sineTable with integer CORDIC. For each step i from 1 to 64, a vector starting at
     * (256, 0) is turned through eleven halving rotations toward the angle i << 8, where 16384 is
     * a quarter turn. The sine part is then scaled by 155/256 to undo the growth those rotations
     * add, which puts the peak near 256. The other three quarters are then mirrored and negated
     * from this one.
     */
    private void buildSineTable()
   {
        //fixed point rotation angles per step
        int[] atanTable = new int[]{8192, 4836, 2555, 1297, 651, 325, 162, 81, 40, 20, 10};

        sineTable[0] = 0;
        for (
        int i = 1;
        i < 64 + 1;
        i++)
       {
            // Each step is 256 angle units, so i = 64 gives 16384, the quarter turn.
            int angle = (i << 8);
            int cosAccum;
            int sinAccum;
            int angleAccum;

            //find nearest anchorpoint (fixed point)
            if (angle > (256 << 6))
           {
                angleAccum = 64;
                sinAccum = 256;
                cosAccum = 0;
            }
            else if (angle < (-256 << 6))
           {
                sinAccum = -256;
                cosAccum = 0;
                angleAccum = -(256 << 6);
            }
            else
           {
                angleAccum = 0;
                sinAccum = 0;
                cosAccum = 256;
            }
            int shift = 256;

            // Each pass turns the vector toward the target by atanTable[a] in whichever direction
            // closes the gap. It multiplies by the step factor shift (1, 1/2, 1/4 … in 8.8)
            // instead of using a full rotation matrix.
            for (int a = 0; a <= 10; a++)
           {
                int step = atanTable[a];
                //rotate vector clockwise or counterclockwise
                if ((angle - angleAccum) < 0)
               {
                    int newCos = mulFixed(sinAccum, shift) + cosAccum;
                    sinAccum = sinAccum - mulFixed(cosAccum, shift);
                    angleAccum -= step;
                    cosAccum = newCos;
                }
                else
               {
                    int newCos = cosAccum - mulFixed(sinAccum, shift);
                    sinAccum = sinAccum + mulFixed(cosAccum, shift);
                    angleAccum += step;
                    cosAccum = newCos;
                }

                // Halving shift gives each later step a rotation whose tangent is half the
                // previous one, matching the shrinking angles in atanTable.
                shift = shift >> 1;
            }
            //build up table
            sineTable[i] = (short) mulFixed(sinAccum, 155);
        }

        // Build second quarter of the sine wave by mirroring
        for (int i = 0; i < 64; i++)
       {
            // Entries 65..128 take entries 63..0, so the curve falls back down after its peak at
            // 64.
            sineTable[64 + 1 + i] = sineTable[64 - 1 - i];
        }

        // Build second half of the sine wave by inverting
        for (int i = 0; i < 256 / 2; i++)
       {
            // Entries 128..255 are the negatives of 0..127, which gives the lower half of the
            // wave.
            sineTable[256 / 2 + i] = (short) -sineTable[i];
        }

        // Set the guard bands for optimizations
        System.arraycopy(sineTable, 0, sineTable, 256, 64);
    }

    /**
     * Inserts score into one difficulty's table by walking up from last place. Each entry it beats
     * moves down one slot, the lowest score drops off, and true means the score entered the table.
     * Difficulties outside 0..2 use table 0. For example, 95 inserted into 100, 90, …, 10 leaves
     * 100, 95, 90, …, 20.
     */
    private boolean insertHiscore(int score, int diff)
   {
        int table = diff;
        boolean inserted = false;

        if (table < 0)
       {
            table = 0;
        }

        if (table > 2)
       {
            table = 0;
        }

        for (int i = 9; i >= 0; i--)
       {
            if (score > hiscores[table][i])
           {
                if (i < 9)
               {
                    hiscores[table][i + 1] = hiscores[table][i];
                }
                // The comparison is strict, so a tie stays below the equal score already in the
                // table.
                hiscores[table][i] = score;

                inserted = true;
            }
            else
           {
                //finished - lower scores need not be checked
                break;
            }
        }

        return inserted;
    }

    /**
     * Stores the softkey icons and sets where the bottom bar eases to: just below the screen when
     * both are -1, otherwise four pixels above softKeyBarY.
     */
    private void setIcons(int left, int right)
   {
        leftIconIndex = left;
        rightIconIndex = right;

        if (leftIconIndex == -1 && rightIconIndex == -1)
       {
            panelTargetY = GameCanvas.screenHeight + 1 << 8;
        }
        else
       {
            panelTargetY = softKeyBarY - 4 << 8;
        }
    }

    /**
     * Multiplies two 8.8 fixed-point numbers through a long so the product cannot overflow before
     * the shift; for example, 384 (1.5) times 512 (2.0) gives 768 (3.0).
     */
    public static final int mulFixed(int a, int b)
   {
        return (int) (((long) a * b) >> 8);
    }

    /**
     * Eases the bar an eighth of the remaining distance each frame. While any of the bar is on
     * screen, it fills the bar down to the screen bottom and draws the icons centred in it, the
     * left one at a small margin and the right one against the right margin.
     */
    private void drawHeader(Graphics g)
   {

        panelY += (panelTargetY - panelY) >> 3;

        int panelScreenY = panelY >> 8;

        // Check its not entirely off screen
        if (panelScreenY < GameCanvas.screenHeight)
       {

            // Panel color
            g.setColor(48, 48, 48);
            g.fillRect(0, panelScreenY, GameCanvas.screenWidth, GameCanvas.screenHeight - panelScreenY);

            // Draw the left and right icons
            int xMargin = GameCanvas.screenWidth / (16 * 3);
            int iconY = ((panelScreenY + (GameCanvas.screenHeight - panelScreenY) / 2) - (statusIcons.height / 2));

            if (leftIconIndex != -1)
           {
                statusIcons.drawFrame(g, leftIconIndex, xMargin, iconY);
            }
            if (rightIconIndex != -1)
           {
                statusIcons.drawFrame(g, rightIconIndex, GameCanvas.screenWidth - xMargin - statusIcons.width, iconY);
            }
        }
    }

    /**
     * Reads the table with the angle masked to 0..255, so any int, negative ones included, wraps
     * into one turn; for example, -80 reads entry 176.
     */
    public static final int sin(int theta)
   {
        return sineTable[(theta) & 0x000000FF];
    }

    /**
     * Sets the banner text and its target height, a quarter of the screen in 1/256 pixels; empty
     * text sets -1, so the banner shrinks to nothing.
     */
    private void setTitle(String title)
   {

        titleText = title;

        if (titleText.length() != 0)
       {
            titleTargetY = (GameCanvas.screenHeight * 25 / 100) << 8;
        }
        else
       {
            titleTargetY = -1;
        }
    }

    /**
     * Sends one level's score: the level number goes one-based as LN, the level score as LS with
     * GO 0, and the reply is parsed as a level-score reply that carries the next level. The wait
     * screen is queued before the request starts, so the callback's later setScreen for
     * _responseTarget replaces it.
     */
    private void submitScore(int game_score, int level_score, int time, int levelNr, int _responseTarget)
   {

        //submit score for this level in online competition
        requestType = 0x00000004;
        // Clearing the previous reply's fields means stale values are not read for this request.
        errorMessage = null;
        errorTitle = null;
        errorCode = 0;
        requestUrl = "http://" + "www.quadraplay.example" + "/quadraplay";
        requestUrl += "/score.php";
        // VE, GI and AC are fixed values; PI and PC identify the player, GT is the level seconds,
        // LS the level score, TS the total score and DI the difficulty.
        requestBody = "VE=" + 1 + "&" + "PI=" + playerId + "&" + "PC=" + passcode + "&" + "GI=" + 1 + "&" + "AC=" + 0 + "&" + "GT=" + time + "&" + "LS=" + level_score + "&" + "GO=" + 0 + "&";
        requestBody += "LN=" + (levelNr + 1) + "&" + "TS=" + game_score + "&" + "DI=" + difficulty;
        responseTarget = _responseTarget;
        responded = false;
        requestFailed = false;
        //show loading screen
        setScreen(0x0000000B, 0);
        httpWorker.request(requestUrl, requestBody, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Eases the banner height and paints a vertical colour gradient over two thirds of it,
     * stepping in 8.8 fixed point. It draws the icon frame at the gradient's lower edge and, when
     * there is a title, a white rounded box with the text. The box is offset by slide pixels:
     * during a transition it slides away as ticks pass, and after a state starts it settles as the
     * offset shrinks. The text is drawn only once slide is 0.
     */
    private void drawTitleBanner(Graphics g)
   {

        titleY += (titleTargetY - titleY) >> 3;

        int titleScreenY = titleY >> 8;

        int h = titleScreenY * 2 / 3;

        if (h > 0)
       {
            //using red, yellow blend
            int dR = ((0xB200 - 0xC700) / h);
            int dG = ((0xB600 - 0xC700) / h);
            int dB = ((0x2C00 - 0x3000) / h);

            int r = 0xC700;
            int b = 0x3000;
            int gr = 0xC700;

            for (
            int i = 0; i < h;
            i++)
           {
                g.setColor(r >> 8, gr >> 8, b >> 8);
                g.fillRect(0, i, GameCanvas.screenWidth, 1);
                r += dR;
                gr += dG;
                b += dB;
            }

            int lft = GameCanvas.screenWidth / 20;
            iconFrames.drawFrame(g, 0, lft, h - iconFrames.height / 2);

            if (smallFont != null && titleText.length() > 1)
           {

                int slide;

                if (transitioning)
               {
                    //slide when transitioning to next state
                    slide = (int) (ticks - transitionStart) >> 3;
                }
                else
               {
                    int top = titleTargetY >> 8;
                    int bot = panelTargetY >> 8;

                    int middleY = top + (GameCanvas.screenHeight / 40);
                    int middleEnd = bot - (GameCanvas.screenHeight / 20);

                    int end = GameCanvas.screenWidth / 20;
                    int inset = GameCanvas.screenWidth - end - end;

                    //check if there is less space in X or Y
                    if ((middleEnd - middleY) < inset)
                   {
                        inset = middleEnd - middleY;
                    }

                    // The offset starts from half of the panel's smaller dimension, less five, and
                    // shrinks by one per tick since the state began.
                    inset = inset / 2 - 5 - (int) (ticks - stateStartTicks);
                    if (inset > 0)
                   {
                        slide = inset >> 3;
                    }
                    else
                   {
                        slide = 0;
                    }
                }

                int right = GameCanvas.screenWidth - GameCanvas.screenWidth / 8;
                int y = h - smallFont.lineHeight / 2;
                int x = right - smallFont.drawString(g, titleText, right, y, 0x00000009) - GameCanvas.screenWidth / 32;
                int x2 = GameCanvas.screenWidth / 32 + right;
                int y1 = (y - GameCanvas.screenWidth / 32);

                g.setColor(0x00FF, 0x00FF, 0x00FF);
                g.fillRoundRect(x, y1 + slide, (x2 - x), h - y1 + 10, 8, 8);

                //don't show text while the border slides
                if (slide == 0)
               {
                    smallFont.drawString(g, titleText, right, y + slide, 0x00000008);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Sends a final game score with GO 1 and LS 0, and the reply goes to screen 0x14. The hiscore
     * screen's right softkey calls it with zeros.
     */
    private void submitGameOver(int game_score, int time, int levelNr)
   {

        //submit the final score in online competition
        requestType = 0x00000003;
        errorMessage = null;
        errorTitle = null;
        errorCode = 0;
        requestUrl = "http://" + "www.quadraplay.example" + "/quadraplay";
        requestUrl += "/score.php";
        requestBody = "VE=" + 1 + "&" + "PI=" + playerId + "&" + "PC=" + passcode + "&" + "GI=" + 1 + "&" + "AC=" + 0 + "&" + "GT=" + time + "&" + "LS=" + 0 + "&" + "GO=" + 1 + "&";
        requestBody += "LN=" + levelNr + "&" + "TS=" + game_score + "&" + "DI=" + difficulty;
        responseTarget = 0x00000014;
        responded = false;
        requestFailed = false;
        //show loading screen
        setScreen(0x0000000B, 0);
        httpWorker.request(requestUrl, requestBody, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Logs on with the stored id and pincode, also sending the total play time and the affiliate.
     * The reply goes to the login response screen, which marks the player as logged on when it
     * succeeds.
     */
    private void requestLogin()
   {
        //make a connection
        requestType = 0x00000001;
        errorMessage = null;
        errorTitle = null;
        loginFailed = false;
        errorCode = 0;
        requestUrl = "http://" + "www.quadraplay.example" + "/quadraplay";
        //add site resource to url
        requestUrl += "/login.php";

        // MA and MI are fixed values; TPT and AF add the play time and the affiliate.
        requestBody = "VE=" + 1 + "&" + "MA=" + 2 + "&" + "MI=" + 0 + "&" + "PI=" + playerId + "&" + "PC=" + passcode + "&" + "GI=" + 1 + "&" + "AC=" + 0 + "&" + "TPT=" + totalPlayTime + "&" + "AF=" + affiliateId;
        responseTarget = 0x00000013;
        responded = false;
        requestFailed = false;
        //show loading screen
        setScreen(0x0000000B, 0);
        httpWorker.request(requestUrl, requestBody, false);
        System.out.println("query = " + requestUrl);

    }

    /**
     * Writes s as one byte per char (the char's low eight bits) into maxLength bytes from start,
     * padding with zero bytes.
     */
    private void writeString(byte[] buf, int start, String s, int maxLength)
   {

        int i = 0;
        for (; i < maxLength; i++)
       {
            if (i < s.length())
           {
                buf[start + i] = (byte) s.charAt(i);
            }
            else
           {
                buf[start + i] = 0;
            }
        }
        //terminating character
        buf[start + i + (maxLength - 1)] = 0;
    }

    /**
     * Reads maxLength bytes from start and keeps each nonzero byte as a char; zero bytes are
     * skipped wherever they occur and do not end the string.
     */
    private String readString(byte[] buf, int start, int maxLength)
   {

        String s = "";
        int ch;

        for (int i = 0; i < maxLength; i++)
       {
            ch = buf[start + i];
            if (ch != 0)
           {
                s = s + (char) ch;
            }
        }

        return s;
    }

    /**
     * Sends an invitation to friendPhone for the logged-on player; the reply goes to screen 0x20,
     * which ends at the menu.
     */
    private void requestShare()
   {
        //send an invitation to a friend
        requestType = 0x00000002;
        errorMessage = null;
        errorTitle = null;
        loginFailed = false;
        errorCode = 0;
        requestUrl = "http://" + "www.quadraplay.example" + "/quadraplay";
        requestUrl += "/send2friend.php";

        requestBody = "VE=" + 1 + "&" + "PI=" + playerId + "&" + "PC=" + passcode + "&" + "PN=" + friendPhone;
        responseTarget = 0x00000020;
        responded = false;
        requestFailed = false;
        //show loading screen
        setScreen(0x0000000B, 0);
        httpWorker.request(requestUrl, requestBody, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Writes v as four little-endian bytes, each shifted down by 128 to fit a signed byte; for
     * example, 300 becomes -84, -127, -128, -128.
     */
    private void writeInt(byte[] buf, int start, int v)
   {
        for (int i = 0; i < 4; i++)
       {
            buf[start + i] = (byte) ((v & 0x000000FF) - 128);
            v >>= 8;
        }
    }

    /**
     * Reverses writeInt by adding 128 back to each byte and assembling from the most significant
     * byte down. For example, -84, -127, -128, -128 gives 300, and four bytes of 127 give
     * 0xFFFFFFFF, which is -1.
     */
    private int readInt(byte[] buf, int start)
   {

        int res = 0;
        for (int i = 0; i < 4; i++)
       {
            res = (res << 8) + ((buf[start + 3 - i]) + 128);
        }
        return res;
    }

    /**
     * Sends the four rating indexes for the logged-on player; the reply goes to screen 0x25, which
     * ends at the menu.
     */
    private void requestRate()
   {
        //rate the current game
        requestType = 0x00000005;
        errorMessage = null;
        errorTitle = null;
        loginFailed = false;
        errorCode = 0;
        requestUrl = "http://" + "www.quadraplay.example" + "/quadraplay";
        requestUrl += "/rateit.php";

        requestBody = "VE=" + 1 + "&" + "MA=" + 2 + "&" + "MI=" + 0 + "&";
        requestBody += "PI=" + playerId + "&" + "PC=" + passcode + "&" + "GI=" + 1 + "&";
        requestBody += "R1=" + ratingOverall + "&" + "R2=" + ratingGraphics + "&";
        requestBody += "R3=" + ratingPlayability + "&" + "R4=" + ratingLastability;

        responseTarget = 0x00000025;
        responded = false;
        requestFailed = false;
        //show loading screen
        setScreen(0x0000000B, 0);
        httpWorker.request(requestUrl, requestBody, false);
        System.out.println("query = " + requestUrl);
    }

    /**
     * Sets defaults first, then overwrites them from the settings record only when it has exactly
     * 174 bytes (18 for the id, nine ints and thirty hiscores); a record of any other length keeps
     * the defaults. The read order here must match saveSettings.
     */
    private void loadSettings()
   {

        playerId = "";
        passcode = -1;
        playCount = 0;
        totalPlayTime = 0;
        firstRun = 1;
        maxLevels = new int[3];
        maxLevels[0] = 0;
        maxLevels[1] = 0;
        maxLevels[2] = 0;
        difficulty = 0;
        soundOn = 0;
        hiscores = new int[3][10];
        //start with a low hiscore table
        for (int i = 0; i < 10; i++)
       {
            // The default tables hold 100, 90, … 10.
            hiscores[0][i] = ((10 - i) * 10);
            hiscores[1][i] = ((10 - i) * 10);
            hiscores[2][i] = ((10 - i) * 10);
        }

        byte[] bytes = ResourceLoader.loadRecord("settings");

        //check for corrupt
        if (bytes == null || bytes.length != 9 * 4 + 10 * 3 * 4 + 18)
       {
            return;
        }

        int offset = 0;
        playerId = readString(bytes, offset, 18);
        offset += 18;
        passcode = readInt(bytes, offset);
        offset += 4;
        playCount = readInt(bytes, offset);
        offset += 4;
        totalPlayTime = readInt(bytes, offset);
        offset += 4;

        firstRun = readInt(bytes, offset);
        offset += 4;
        maxLevels[0] = readInt(bytes, offset);
        offset += 4;
        maxLevels[1] = readInt(bytes, offset);
        offset += 4;
        maxLevels[2] = readInt(bytes, offset);
        offset += 4;
        difficulty = readInt(bytes, offset);
        offset += 4;
        soundOn = readInt(bytes, offset);
        offset += 4;

        for (
        int i = 0; i < 10;
        i++)
       {
            hiscores[0][i] = readInt(bytes, offset);
            offset += 4;
            hiscores[1][i] = readInt(bytes, offset);
            offset += 4;
            hiscores[2][i] = readInt(bytes, offset);
            offset += 4;
        }
    }

    private void saveSettings()
   {

        // Same 174-byte layout and field order that loadSettings reads.
        byte[] bytes = new byte[9 * 4 + 10 * 3 * 4 + 18];

        int offset = 0;
        writeString(bytes, offset, playerId, 18);
        offset += 18;
        writeInt(bytes, offset, passcode);
        offset += 4;
        writeInt(bytes, offset, playCount);
        offset += 4;
        writeInt(bytes, offset, totalPlayTime);
        offset += 4;

        writeInt(bytes, offset, firstRun);
        offset += 4;
        writeInt(bytes, offset, maxLevels[0]);
        offset += 4;
        writeInt(bytes, offset, maxLevels[1]);
        offset += 4;
        writeInt(bytes, offset, maxLevels[2]);
        offset += 4;
        writeInt(bytes, offset, difficulty);
        offset += 4;
        writeInt(bytes, offset, soundOn);
        offset += 4;

        for (
        int i = 0; i < 10;
        i++)
       {
            writeInt(bytes, offset, hiscores[0][i]);
            offset += 4;
            writeInt(bytes, offset, hiscores[1][i]);
            offset += 4;
            writeInt(bytes, offset, hiscores[2][i]);
            offset += 4;
        }

        ResourceLoader.saveRecord("settings", bytes);
    }

    /**
     * Continue assigns state directly, so the paused game resumes without re-entering the
     * start-playing setup. Exit marks the game over, and the next frame handles that result. Help
     * uses a transition, and leaving help comes back here because game is still set.
     */
    private void activatePauseItem()
   {
        switch (selected)
       {
            case 0: //continue game
            if (!transitioning)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                state = 0x00000004;
            }
            break;
            case 1: //help
            if (!transitioning)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000007;
            }
            break;
            case 2: //exit the game
            if (!transitioning)
           {
                SoundManager.getInstance().play(backSound, 0x00000001);
                game.gameOver = true;
                state = 0x00000004;
            }
            break;
            default:
            break;
        }
    }

    /**
     * Existing user goes to the logon form and new user to the first registration form, each after
     * the panel transition; pendingScreen set earlier is kept for use after login.
     */
    private void activateLoginItem()
   {
        switch (selected)
       {
            case 0: //existing user
            if (!transitioning)
           {
                SoundManager.getInstance().play(backSound, 0x00000001);
                transitioning = true;
                transitionStart = ticks;
                //enter id and password
                nextState = 0x0000000E;
            }
            break;
            case 1: //new user
            if (!transitioning)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x0000000F;
            }
            break;
            default:
            break;
        }
    }

    /**
     * Performs the fire action on the selected field. A numeric field starts digit entry and
     * applies its default, a text field opens the multi-tap buffer sized to its maximum length,
     * and a cycled field moves to its next option. Options are matched case-insensitively and wrap
     * at the end, and an unmatched value falls back to the first option; for example, HARD becomes
     * EASY.
     */
    private void cycleOption()
   {
        switch (this.activeModes[this.selected])
       {
            case 0x00000000:
            inputDone = true;
            if (activeDefaults[selected] != null)
           {
                activeValues[selected] = activeDefaults[selected];
            }
            break;

            case 0x00000001: //text
            textCapacity = activeMaxLength[selected];
            setTextBuffer(activeValues[selected]);
            textEditing = true;
            inputDone = true;
            break;

            case 0x00000002: //cycle
            {
                int pos;
                for (
                pos = 0; pos < this.activeOptions[selected].length;
                pos++)
               {
                    if (activeOptions[selected][pos].toUpperCase().compareTo(activeValues[selected].toUpperCase()) == 0)
                   {
                        pos++;
                        pos %= activeOptions[selected].length;
                        activeValues[selected] = activeOptions[selected][pos];
                        break;
                    }
                }
                if (pos == activeOptions[selected].length)
               {
                    activeValues[selected] = activeOptions[selected][0];
                }
                normalizeField();
                break;
            }

            default:
            break;
        }
    }

    /**
     * Back softkey of a form: starts a transition to the menu, except from the second registration
     * form, which returns to the first.
     */
    private void submitForm()
   {
        if (!transitioning)
       {
            switch (state)
           {
                case 0x00000008:
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
                break;

                case 0x0000000E:
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
                break;

                case 0x0000000F:
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
                break;

                case 0x00000010: //back to register phase 1
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x0000000F;
                break;

                case 0x0000001F:
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
                break;

                case 0x00000021:
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
                break;

                case 0x00000024:
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
                break;

                default:
                break;
            }
        }
    }

    /**
     * Right softkey of a form: reads the form's values into fields and checks them. It then starts
     * a request, moves to the next form, or sends the player to the error screen with errorReturn
     * set to this form so the values can be corrected.
     */
    private void validateAndSubmit()
   {
        if (!transitioning)
       {
            switch (state)
           {
                case 0x00000008: //settings
                {
                    // soundOn becomes the index of the shown option, and the sound manager and the
                    // settings record are then updated at once.
                    for (int i = 0; i < this.activeOptions[0].length; i++)
                   {
                        if (activeOptions[0][i].toUpperCase().compareTo(soundValues[0].toUpperCase()) == 0)
                       {
                            soundOn = i;
                            break;
                        }
                    }

                    if (soundOn == 0)//OFF
                   {
                        SoundManager.setEnabled(false);
                    }
                    else
                   {
                        SoundManager.setEnabled(true);
                    }
                    saveSettings();

                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                    break;
                }

                case 0x0000000E: //login
                playerId = logonValues[0];

                try
               {
                    // A pincode that is not a number is sent as 0.
                    passcode = Integer.parseInt(logonValues[1]);
                }
                catch (Exception e)
               {
                    passcode = 0;
                }

                // An id shorter than seven characters is refused before any request is sent.
                if (playerId.length() < 7)
               {
                    //User did not specify a correct userid
                    errorReturn = 0x0000000E;
                    errorText = "YOU HAVE TO SPECIFY A VALID USERID. ^^IF YOU DON'T HAVE A USERID/PASSCODE YET YOU HAVE TO REGISTER FIRST ^^YOU CAN REGISTER THROUGH THIS GAME OR VIA THE WEB AT WWWW.QUADRAPLAY.EXAMPLE";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }

                requestLogin();
                break;

                case 0x0000000F: //register phase 1

                // countryIndex keeps its previous value when no option matches.
                for (int i = 0; i < this.activeOptions[0].length; i++)
               {
                    if (activeOptions[0][i].toUpperCase().compareTo(this.registerPhoneValues[0].toUpperCase()) == 0)
                   {
                        countryIndex = i;
                        break;
                    }
                }

                try
               {
                    countryCode = Integer.parseInt(this.registerPhoneValues[1]);
                }
                catch (Exception e)
               {
                    countryCode = 0;
                }

                phoneNumber = this.registerPhoneValues[2];
                gender = this.registerPhoneValues[3].toUpperCase();

                // Checks run in the order phone length, country, country code; the first one that
                // fails sets the message shown.
                if (phoneNumber.length() < 7)
               {
                    errorReturn = 0x0000000F;
                    errorText = "THE PHONE NR YOU SPECIFIED IS NOT CORRECT. ^^PLEASE SPECIFY A CORRECT NUMBER, OTHERWISE YOU WILL NOT BE ABLE TO GET YOUR REGISTRATION CODE VIA SMS";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }
                if (countryIndex == -1)
               {
                    errorReturn = 0x0000000F;
                    errorText = "YOU DIDN'T SPECIFY A COUNTRY. ^^PLEASE SPECIFY A CORRECT COUNTRY, IF YOUR COUNTRY IS NOT LISTED SPECIFY: OTHER";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }
                if (countryCode != 0 && countryCode != -1)
               {
                    //go on to register phase 2
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000010;
                    break;
                }
                errorReturn = 0x0000000F;
                errorText = "YOU DIDN'T SPECIFY A VALID COUNTRYCODE. ^^PLEASE SPECIFY A CORRECT COUNTRYCODE, OTHERWISE YOU WILL NOT BE ABLE TO GET YOUR REGISTRATION CODE VIA SMS";
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000011;
                break;

                case 0x00000010: //register phase 2

                userName = this.registerNameValues[0];

                try
               {
                    this.registerPasscode = Integer.parseInt(this.registerNameValues[1]);
                }
                catch (Exception e)
               {
                    // A pincode that is not a number becomes -1, which the check below refuses.
                    this.registerPasscode = -1;
                }

                try
               {
                    this.age = Integer.parseInt(this.registerNameValues[2]);
                }
                catch (Exception e)
               {
                    // An age that is not a number becomes 0 and fails the minimum-age check.
                    this.age = 0;
                }

                if (userName.length() < 3)
               {
                    errorReturn = 0x00000010;
                    errorText = "THE USERNAME SHOULD BE AT LEAST 3 CHARACTERS LONG. ^^PLEASE SPECIFY A CORRECT USERNAME";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }
                if (age < 16)
               {
                    errorReturn = 0x00000010;
                    errorText = "YOU ARE TOO YOUNG TO PLAY AND BE ELIGIBLE FOR PRICES. ^^PLEASE SPECIFY A CORRECT USERNAME";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }
                if (registerPasscode == -1)
               {
                    errorReturn = 0x00000010;
                    errorText = "YOU HAVE NOT SPECIFIED AN INVALID PASSCODE ^^A PASSCODE IS NECESSARY TO PROTECT YOUR ACCOUNT FROM OTHERS ^^PLEASE SPECIFY A PASSCODE WHICH YOU CAN EASILY REMEMBER";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }

                requestRegister();
                break;

                case 0x0000001F: //friendphone

                friendPhone = this.shareValues[0];

                if (friendPhone.length() < 7)
               {
                    errorReturn = 0x0000001F;
                    errorText = "YOU HAVE TO SPECIFY A VALID PHONENR.";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000011;
                    break;
                }

                requestShare();
                break;

                case 0x00000021: //choose level and difficulty
                {
                    int o;
                    if (1 == 0)
                   {
                        o = 1;
                    }
                    else
                   {
                        o = 0;
                    }
                    //difficulty
                    for (
                    int i = 0; i < this.activeOptions[o].length;
                    i++)
                   {
                        if (activeOptions[o][i].toUpperCase().compareTo(this.activeValues[o].toUpperCase()) == 0)
                       {
                            this.difficulty = i;
                            break;
                        }
                    }

                    //starting level
                    if (1 == 0)
                   {
                        try
                       {
                            this.levelIndex = Integer.parseInt(this.startValues[0]);
                        }
                        catch (Exception e)
                       {
                            this.levelIndex = 0;
                        }
                        if (levelIndex >= maxLevels[difficulty] + 1)
                       {
                            levelIndex = 0;
                        }
                    }
                    elapsedSeconds = 0;

                    // Level 0 loads directly. A later level first sends a zero score for the
                    // previous level, and that reply carries the level data and leads to the
                    // loading screen.
                    if (levelIndex == 0)
                   {
                        //go to loading screen for the first level
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x00000016;
                        break;
                    }

                    //submit score for the previous level in online competition
                    submitScore(0, 0, 0, (levelIndex - 1), 0x00000022);
                    break;
                }

                case 0x00000024: //ratings

                // Each rating index is the position of the chosen star string, so one star sends 0
                // and five stars send 4.
                for (int i = 0; i < this.activeOptions[0].length; i++)
               {
                    if (activeOptions[0][i].toUpperCase().compareTo(this.ratingValues[0].toUpperCase()) == 0)
                   {
                        ratingOverall = i;
                        break;
                    }
                }
                for (int i = 0; i < this.activeOptions[1].length; i++)
               {
                    if (activeOptions[1][i].toUpperCase().compareTo(this.ratingValues[1].toUpperCase()) == 0)
                   {
                        ratingGraphics = i;
                        break;
                    }
                }
                for (int i = 0; i < this.activeOptions[2].length; i++)
               {
                    if (activeOptions[2][i].toUpperCase().compareTo(this.ratingValues[2].toUpperCase()) == 0)
                   {
                        ratingPlayability = i;
                        break;
                    }
                }
                for (int i = 0; i < this.activeOptions[3].length; i++)
               {
                    if (activeOptions[3][i].toUpperCase().compareTo(this.ratingValues[3].toUpperCase()) == 0)
                   {
                        ratingLastability = i;
                        break;
                    }
                }
                requestRate();
                break;

                default:
                break;
            }
        }
    }

    /**
     * Keeps dependent fields consistent after an edit. Choosing a country writes its dialling code
     * into the code field, so BELGIUM (index 2) writes 32. The age field is clamped to 16..99, so
     * 7 becomes 16 and a non-number also becomes 16.
     */
    private void normalizeField()
   {

        switch (state)
       {
            case 0x0000000F: //register phase 1
            if (this.selected == 0)
           {
                //update phone code
                for (int i = 0; i < this.activeOptions[0].length; i++)
               {
                    if (activeOptions[0][i].toUpperCase().compareTo(this.activeValues[0].toUpperCase()) == 0)
                   {
                        this.activeValues[1] = "" + countryCodes[i];
                        break;
                    }
                }
            }
            break;

            case 0x00000010: //register phase 2

            if (this.selected == 2)
           {
                try
               {
                    this.age = Integer.parseInt(this.registerNameValues[2]);
                }
                catch (Exception e)
               {
                    this.age = 0;
                }
                //test minimum permitted value
                if (age < 16)
               {
                    age = 16;
                }
                //test maximum permitted value
                if (age > 99)
               {
                    age = 99;
                }
                this.registerNameValues[2] = "" + age;
            }
            break;

            case 0x00000021: //choose level and difficulty
            {
                int field;
                if (1 == 0)
               {
                    field = 1;
                }
                else
               {
                    field = 0;
                }
                //difficulty
                for (
                int i = 0; i < this.activeOptions[field].length;
                i++)
               {
                    if (activeOptions[field][i].toUpperCase().compareTo(this.activeValues[field].toUpperCase()) == 0)
                   {
                        this.difficulty = i;
                        break;
                    }
                }

                //starting level
                if (1 == 0)
               {
                    try
                   {
                        this.levelIndex = Integer.parseInt(this.startValues[0]);
                    }
                    catch (Exception e)
                   {
                        this.levelIndex = 0;
                    }

                    if (levelIndex >= maxLevels[difficulty] + 1)
                   {
                        this.startValues[0] = "1";
                    }
                }
                break;
            }

            default:
            break;
        }
    }

    /**
     * Lower bound for a value stepped down with the left key. Age stops at 16, and a start level
     * below 1 wraps to the highest level reached for the difficulty, or to 1 when there is none;
     * for example, stepping down from 1 with maxLevels 5 gives 5.
     */
    private int clampMin(int val)
   {
        switch (state)
       {
            case 0x00000010: //register phase 2
            if (selected == 2 && val < 16)
           {
                val = 16;
            }
            break;

            case 0x00000021: //start level
            if (val < 1)
           {
                val = maxLevels[difficulty];
                if (val <= 0)
               {
                    val = 1;
                }
            }
            break;

            default:
            break;
        }
        return val;
    }

    /**
     * Registers a new player from the answers on both forms. Only the name is percent-encoded, and
     * the reply may return PLAYERID and PASSCODE, which onResponse saves.
     */
    private void requestRegister()
   {
        //request a player id for a new user
        requestType = 0x00000000;
        errorMessage = null;
        errorTitle = null;
        errorCode = 0;
        requestUrl = "http://" + "www.quadraplay.example" + "/quadraplay";
        requestUrl += "/reg.php";
        requestBody = "VE=" + 1 + "&";

        requestBody += "MA=" + 2 + "&" + "MI=" + 0 + "&";
        requestBody += "NA=" + urlEncode(userName) + "&" + "GI=" + 1 + "&";
        // These fields are added as typed, without encoding.
        requestBody += "AG=" + age + "&" + "GE=" + gender + "&" + "DI=" + "nokia_6280" + "&" + "PH=" + phoneNumber + "&";
        requestBody += "PC=" + registerPasscode + "&" + "CC=" + countryCode + "&"
        + "AF=" + affiliateId;
        responseTarget = 0x00000012;
        responded = false;
        requestFailed = false;
        //show loading screen
        setScreen(0x0000000B, 0);
        httpWorker.request(requestUrl, requestBody, false);
        System.out.println("query = " + requestUrl);
    }

    //percent-encodes typed text, so that a space, '&' or '=' stays inside its request field
    private static String urlEncode(String text)
   {
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
       {
            char ch = text.charAt(i);
            // Letters, digits and -_.~ pass unchanged; any other char becomes % and two hex digits
            // taken from its low eight bits, so "A B&" gives "A%20B%26".
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) != -1)
           {
                encoded.append(ch);
            }
            else
           {
                encoded.append('%').append("0123456789ABCDEF".charAt((ch >> 4) & 0x0F)).append("0123456789ABCDEF".charAt(ch & 0x0F));
            }
        }
        return encoded.toString();
    }

    /**
     * Upper bound for a value stepped up. Age stops at 99, and a start level at or above one more
     * than the highest reached wraps to 1; for example, with maxLevels 5 the value 6 gives 1.
     */
    private int clampMax(int val)
   {
        switch (state)
       {
            case 0x00000010: //register phase 2
            if (selected == 2 && val > 99)
           {
                val = 99;
            }
            break;

            case 0x00000021: //start level
            if (val >= maxLevels[difficulty] + 1)
           {
                val = 1;
            }
            if (val <= 0)
           {
                val = 1;
            }
            break;

            default:
            break;
        }
        return val;
    }

    private void onOptionChanged()
   {
    }

    /**
     * Asks the platform to open urlToOpen; any exception is ignored, and the callers set
     * exitRequested right afterwards.
     */
    private void openUrl()
   {
        try
       {
            GameMIDlet031611_134143435.midlet.platformRequest(urlToOpen);
        }
         catch (Exception e)
       {
        }
    }

    /**
     * Parses a reply of TAG=value pairs, each ended by '#', upper-casing tags into responseFields;
     * a last pair without '#' is stored as well. An ADVERT tag takes all remaining bytes as image
     * data and returns at once. The result is false only when the data stops inside a tag name:
     * "A=1#B" gives false, while "A=1#B=2" gives two fields.
     */
    private final boolean parseResponse(byte[] data)
   {
        //create hashtable for response
        responseFields = new Hashtable();
        //an advert is only shown for the response that carries it
        adImage = null;
        int colon = 0;
        int pos = 0;
        String datum = "";
        String tag = "";

        while (pos < data.length)
       {
            char ch = (char) data[pos++];
            switch (colon)
           {
                case 0:
                if (ch == '=')
               {
                    if (tag.toUpperCase().compareTo("ADVERT") == 0)
                   {
                        //the advert will consume the rest of the stream
                        byte[] adData = new byte[data.length - pos];
                        System.arraycopy(data, pos, adData, 0, data.length - pos);
                        adImage = new SpriteImage(adData);
                        return true;
                    }
                    //we are looking for the data of the tag in this state
                    colon = 1;
                }
                else
               {
                    tag += ch;
                }
                break;
                case 1:
                if (ch == '#')
               {
                    tag = tag.toUpperCase();
                    responseFields.put(tag, datum);
                    //ready for next pair
                    datum = "";
                    tag = "";
                    colon = 0;
                }
                else
               {
                    datum += ch;
                }
                break;
                default:
                break;
            }
        }
        if (colon == 1)
       {
            //put tag into list of response fields
            tag = tag.toUpperCase();
            responseFields.put(tag, datum);
            tag = "";
            colon = 0;
        }
        //went through the loop ok
        if (colon == 0 && tag.length() == 0)
       {
            return true;
        }
        else
       {
            return false;
        }
    }

    /**
     * Up and down move a text page's target scroll by 40 pixels (10240 in 1/256 units). The value
     * is kept between 0 and the text height beyond the view plus two lines.
     */
    private void scrollByKeys(int action)
   {
        if ((action & 0x00000008) == 0x00000008)
       {
            scrollOffset -= (10240);
            if (scrollOffset < 0)
           {
                scrollOffset = 0;
            }
        }
        if ((action & 0x00000010) == 0x00000010)
       {
            //keep the last line of the text reachable
            scrollOffset += (10240);

            int max = (((textPanel.getTextHeight() - viewHeight) << 8) + ((smallFont.lineHeight * 2) << 8));
            if (max < 0)
           {
                max = 0;
            }

            if (scrollOffset > max)
           {
                scrollOffset = (max);
            }
        }
    }

    /**
     * Applies one key to the text buffer. A typed printable char is appended upper-cased,
     * backspace codes or the delete bits remove the last char, and keypad digit bits do multi-tap.
     * A repeat of the same key within 204 ticks (about 0.8 s) replaces the last char with that
     * key's next letter, so three presses of key 2 give A, then B, then C. When the buffer is
     * full, new characters overwrite the last slot.
     */
    private final void typeKey(int action)
   {
        if (textEditing && textBuffer != null)
       {
            //multi-tap timeout
            if (ticks - lastKeyTime > 204L)
           {
                lastKeyIndex = -1;
            }

            //check for properly typed characters
            if ((action & 0x00100000) == 0x00100000)
           {
                if (GameCanvas.lastChar != 0x0008 && GameCanvas.lastChar != 0xFFF8)
               {
                    if (GameCanvas.lastChar >= 32 && GameCanvas.lastChar <= 127)
                   {
                        lastKeyIndex = -1;
                        if (textLength < textBuffer.length - 1)
                       {
                            textLength++;
                        }
                        textBuffer[textLength] = Character.toUpperCase(GameCanvas.lastChar);
                        lastKeyTime = (int) ticks;
                        return;
                    }
                }
                else
               {
                    //treat character as delete
                    action = 0x00080000;
                }
            }

            //delete one character
            if ((action & 0x00000020) == 0x00000020 || (action & 0x00080000) == 0x00080000)
           {
                lastKeyIndex = -1;
                if (textLength >= 0)
               {
                    textBuffer[textLength] = '\0';
                    textLength--;
                    return;
                }
            }

            //keypad multi-tap input
            if (action >= 512 && action <= 0x00040000)
           {
                // Digit keys are the bits 512 << k for k from 0 to 9, and the loop finds k; for
                // example, 0x800 divided by 512 is 4, which gives key 2.
                int digitBits = action / 512;
                int keyIndex = 0;
                for (int i = 0; i < 10 && (digitBits & 1) == 0; i++)
               {
                    digitBits >>= 1;
                    keyIndex++;
                }

                if (keyIndex == lastKeyIndex)
               {
                    //next letter on the same key
                    letterIndex++;
                    if (letterIndex >= (keyLetters[lastKeyIndex].length()))
                   {
                        letterIndex = 0;
                    }
                    lastKeyTime = (int) ticks;
                    textBuffer[textLength] = keyLetters[lastKeyIndex].charAt(letterIndex);
                    return;
                }

                letterIndex = 0;
                lastKeyIndex = keyIndex;

                if (textLength < textBuffer.length - 1)
               {
                    textLength++;
                }
                textBuffer[textLength] = keyLetters[lastKeyIndex].charAt(letterIndex);
                lastKeyTime = (int) ticks;
                return;
            }
        }
    }

    /**
     * Returns the given line of the af.dat resource without carriage returns. A negative line
     * returns the whole file, a file with too few lines returns "", and an exception while opening
     * or reading returns null.
     */
    public static final String readConfigLine(int line)
   {
        String text;

        try
       {
            text = "";
            InputStream is = MIDletBridge.getResourceAsStream(Runtime.getRuntime().getClass(), "/af.dat");
            for (int val = is.read(); val >= 0; val = is.read())
           {
                char ch = (char) val;
                if (line < 0)
               {
                    text += ch;
                }
                else if (ch == '\n')
               {
                    line--;
                    if (line < 0)
                   {
                        break;
                    }
                }
                else if (line == 0 && ch != '\r')
               {
                    text += ch;
                }
            }
            is.close();
            return text;
        }
         catch (Exception e)
       {
            text = null;
        }
        return text;
    }

    /**
     * Starts text entry with a fresh buffer of textCapacity chars holding text, and clears the
     * multi-tap state; textLength is set from the length of text.
     */
    private void setTextBuffer(String text)
   {
        textBuffer = new char[textCapacity];
        for (int i = 0; i < text.length(); i++)
       {
            if (i >= textBuffer.length)
           {
                textBuffer[textBuffer.length - 1] = '\0';
                break;
            }
            textBuffer[i] = text.charAt(i);
        }

        lastKeyIndex = -1;
        textLength = text.length() - 1;
    }

    /**
     * Drags scroll the text pages; during play the game receives them.
     */
    public final void pointerDragged(int x, int y)
   {
        switch (state)
       {
            case 0x00000004: //pass on to the game
            if (game != null)
           {
                game.pointerDragged(x, y);
            }
            break;
            case 0x00000005:
            case 0x00000006:
            case 0x00000007:
            case 0x00000009:
            case 0x00000011:
            case 0x00000012:
            case 0x00000013:
            case 0x00000014:
            case 0x00000015:
            case 0x00000017:
            case 0x0000001C:
            case 0x0000001E:
            case 0x00000020:
            case 0x00000023:
            case 0x00000025:
            dragScroll(x, y);
            break;
            default:
            break;
        }
    }

    /**
     * Draws one frame and returns -1 once exit is requested, else 0. time is the frame's
     * milliseconds, and a time of 0 returns before anything is drawn. The order is: clock,
     * clearing of icons and title, entry of queued states, drawing of the state, then easing and
     * drawing of the bar and banner. Because icons and title are cleared at the top, each state
     * sets them again in every frame.
     */
    public final int renderFrame(Graphics g, int averageDelta, int time)
   {

        prevTimeMs = timeMs;
        timeMs += time;

        //time in fixed point
        int timeFix = (int) ((timeMs << 8) / 1000);
        int prevTimeFix = (int) ((prevTimeMs << 8) / 1000);

        //save previous frame delta
        prevFrameDelta = frameDelta;
        //calculate current frame delta
        frameDelta = (timeFix - prevTimeFix);

        //frozen screen?
        if (time == 0)
       {
            return 0;
        }

        //advance ticks
        ticks += frameDelta;

        g.setFont(hudFont);

        //clear banner and icons
        setIcons(-1, -1);
        setTitle("");

        // A state entered during the previous frame has its start moved to this frame's ticks.
        if (stateEntered)
       {
            stateStartTicks = ticks;
        }
        stateEntered = false;

        //apply any pending state transitions
        applyPendingState();

        switch (state)
       {
            case 0x00000001: //logo
            {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int width = GameCanvas.screenWidth;
                int logoSize = (width > GameCanvas.screenHeight ? GameCanvas.screenHeight : width) * 8 / 10;
                int elapsed = (int) (ticks - stateStartTicks);
                int slideX;
                int scale;
                // For the first 256 ticks, the elapsed time is mapped onto the first quarter of
                // the sine table. The logo grows to logoSize in 8.8, and the second word slides in
                // from the right edge; after that both stay still.
                if (elapsed >= 256)
               {
                    slideX = 0;
                    scale = logoSize << 8;
                }
                else
               {
                    elapsed = elapsed * 64 >> 8;
                    int grown = sin(elapsed) * logoSize;
                    scale = grown <= 0 ? 256 : grown;
                    slideX = GameCanvas.screenWidth * 256 - sin(elapsed) * GameCanvas.screenWidth;
                }
                int gamesColor;
                int logoColor;
                // From 512 ticks the red word and the dark word fade toward white over 255 ticks,
                // and the logo shrinks by 8 units per fade step. After 768 ticks the splash
                // follows.
                if (elapsed < 512)
               {
                    gamesColor = 0;
                    logoColor = 0x00FF0000;
                }
                else
               {
                    int fade = elapsed - 512;
                    if (fade > 255)
                   {
                        fade = 255;
                    }
                    gamesColor = (fade << 8) + fade + (fade << 16);
                    logoColor = 0x00FF0000 + fade + (fade << 8);
                    scale -= fade << 3;
                }
                int halfHeight = scale / 2;
                int halfWidth = scale * 78 / 160;
                // Positions are in 1/256 pixels, so screenWidth << 7 is the screen centre.
                logoFont.drawString(g, "A", scale >> 8, (GameCanvas.screenWidth << 7) - halfWidth, (GameCanvas.screenHeight << 7) - halfHeight, logoColor, 0x00FFFFFF);
                int gamesScale = logoSize * 58 / 100 << 8;
                int gamesHalfHeight = gamesScale / 2;
                int gamesHalfWidth = gamesScale * 78 / 160;
                int offsetX = gamesScale * 10 / 18;
                int offsetY = gamesScale * 10 / 18;
                gamesFont.drawString(g, "A", gamesScale >> 8, (GameCanvas.screenWidth << 7) - gamesHalfWidth + offsetX + slideX, (GameCanvas.screenHeight << 7) - gamesHalfHeight + offsetY, gamesColor, 0x00FFFFFF);
                if (elapsed > 768)
               {
                    setScreen(0x00000032, 0);
                }
                break;
            }

            case 0x00000002:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            setScreen(0x00000003, 0);
            break;

            case 0x00000003: //show menu
            {

                //paint white background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                //show title banner
                setTitle("MENU");
                setIcons(-1, 2);

                int y = 0;

                // drawPanel also records listTop, listBottom and the clip rectangle that the list
                // drawing below uses.
                drawPanel(g, false, true);

                //calculate scroll offsets
                int spc = smallFont.getHeight() * 2;
                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

                drawSelection(g, selected * spc, false);

                //start drawing outside the screen
                int index = ((-(listBottom - listTop)) + (scrollPos >> 8)) / spc * spc;
                int i = index / spc;

                while (true)
               {
                    y = index - (scrollPos >> 8) + ((listBottom - listTop) / 2) + listTop;

                    // Rows wrap modulo the item count, with negative results folded up, so the
                    // menu repeats in both directions; for example, row -1 shows EXIT.
                    int actualPos = i % mainMenuItems.length;
                    if (actualPos < 0)
                   {
                        actualPos += mainMenuItems.length;
                    }

                    //paint the menu options
                    smallFont.drawString(g, mainMenuItems[actualPos], GameCanvas.screenWidth / 2, y - smallFont.getHeight() / 2, 0x00000002);
                    //stop drawing choices
                    if (y > listBottom)
                   {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    i++;
                    index += spc;
                }

                //move towards the selection
                scrollPos -= (scrollPos - (selected * spc << 8)) / 8;

                break;
            }

            case 0x00000004: //display gameplay
            {
                int result;

                // Level data of "0" means no level exists, so play ends at once instead of running
                // the game.
                if (this.levelString.compareTo("0") == 0)
               {
                    result = -1;
                }
                else if (!this.game.gameOver)
               {
                    //update game and receive exit status
                    result = game.renderFrame(g, averageDelta, time);
                }
                else
               {
                    result = -1;
                }

                if (result == 1)
               {
                    Rasterizer.palette = null;
                    Rasterizer.outline = false;

                    //check if new maximum
                    if (game.stage + 1 > maxLevels[difficulty])
                   {
                        maxLevels[difficulty] = game.stage + 1;
                        saveSettings();
                    }

                    // Logged-on players upload the level: the first time through the load-level
                    // notice, later directly, with the result going to the level-score response
                    // screen.
                    if (wantsUpload && playerId.length() != 0 && !loginFailed)
                   {
                        // Seconds are whole, rounded down from the level clock.
                        elapsedSeconds = ((int) (timeMs - levelStartMs)) / 1000;
                        if (firstRun == 1)
                       {
                            firstRun = 0;
                            saveSettings();
                            //go online to load the next level
                            setScreen(0x0000001A, 0);
                            break;
                        }

                        //submit score for the current level
                        submitScore(game.score, game.score - game.level, elapsedSeconds, game.stage, 0x0000001C);
                        break;
                    }

                    // Without a login the finished game is dropped, and the player is asked to log
                    // on, with the level chooser queued for afterwards.
                    game = null;
                    pendingScreen = 0x00000021;
                    setScreen(0x0000000D, 0);
                    break;
                }
                // Play has ended: its seconds are added to the total, and a game that set
                // exitRequested is checked for a hiscore. A new hiscore is saved and, when the
                // player is logged on, offered for upload.
                if (result == -1)
               {
                    elapsedSeconds = ((int) (timeMs - levelStartMs)) / 1000;
                    totalPlayTime += elapsedSeconds;

                    lastScore = -1;
                    lastLevel = -1;

                    Rasterizer.palette = null;
                    Rasterizer.outline = false;

                    if (game.exitRequested)
                   {
                        //check for hiscores
                        boolean newHiscore = insertHiscore(game.score, difficulty);

                        lastScore = game.score;
                        lastLevel = game.stage;

                        game = null;

                        if (newHiscore)
                       {
                            saveSettings();
                            if (wantsUpload)
                           {
                                // Show hiscore upload screen
                                setScreen(0x00000015, 0);
                                break;
                            }
                        }
                    }
                    game = null;
                    setScreen(0x00000003, 0);
                }
                break;
            }

            // Text pages share one drawing path: icons are picked for the state, the panel is
            // drawn, the wrapped text is painted offset by smoothScroll, and a scrollbar is added
            // when the text is taller than the view.
            case 0x00000005: //hiscores
            case 0x00000006: //about
            case 0x00000007: //help
            case 0x00000009: //logon notice
            case 0x00000011: //error
            case 0x00000012:
            case 0x00000013:
            case 0x00000014:
            case 0x00000015: //new hiscore
            case 0x00000017: //time out
            case 0x0000001A: //load level notice
            case 0x0000001C:
            case 0x0000001E: //share notice
            case 0x00000020:
            case 0x00000022:
            case 0x00000023: //rate it notice
            case 0x00000025:
            {

                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                setTitle(pageTitle);

                if (this.state == 0x00000009)
               {
                    setIcons(3, 2);
                }

                if (this.state == 0x0000001A)
               {
                    setIcons(3, 2);
                }

                if (this.state == 0x0000001E || this.state == 0x00000023)
               {
                    if (wantsUpload)
                   {
                        setIcons(3, 2);
                    }
                    else
                   {
                        setIcons(3, 2);
                    }
                }

                if (this.state == 0x00000015)
               {
                    setIcons(1, 2);
                }
                if (this.state == 0x00000011)
               {
                    setIcons(3, -1);
                }
                if (this.state == 0x00000005)
               {
                    if (wantsUpload)
                   {
                        setIcons(3, 0);
                    }
                    else
                   {
                        setIcons(3, -1);
                    }
                }

                if (this.state == 0x00000007 || this.state == 0x00000006)
               {
                    setIcons(3, -1);
                }

                if (this.state == 0x0000001C || this.state == 0x00000013 || this.state == 0x00000012 || this.state == 0x00000014
                        || this.state == 0x00000020 || this.state == 0x00000025 || this.state == 0x00000022)
               {
                    // The left icon appears only when the reply gave an address to open.
                    if (urlToOpen.length() > 0)
                   {
                        setIcons(0, 2);
                    }
                    else
                   {
                        setIcons(-1, 2);
                    }
                }

                if (this.state == 0x00000017)
               {
                    setIcons(-1, 1);
                }
                drawPanel(g, true, true);

                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                //paint text
                int ty = listTop;

                // viewHeight is stored for the scroll limits that keys and drags use.
                viewHeight = listBottom - ty;

                //give scrolling inertia
                smoothScroll += (scrollOffset - smoothScroll) / 8;

                textPanel.paint(g, GameCanvas.screenWidth * 10 / 100, ty - (smoothScroll >> 8), listBottom);

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                //draw scrollbar
                int max = (((textPanel.getTextHeight() - viewHeight) << 8) + ((smallFont.lineHeight * 2) << 8));
                if (max < 0)
               {
                    max = 0;
                }

                if (max > 0)
               {
                    int top = listTop;
                    int bot = listBottom;
                    int half = (bot - top) / 8;

                    top = top + half;
                    bot = bot - half;
                    int trackWidth = GameCanvas.screenWidth / 50;
                    int thumbWidth = GameCanvas.screenWidth / 28;
                    int thumbHeight = GameCanvas.screenHeight / 16;
                    //paint track
                    g.setColor(100, 100, 100);
                    g.fillRect(listRight - trackWidth / 2, top, trackWidth, bot - top);
                    //paint thumb
                    int thumbY = (bot - top) * scrollOffset / max;
                    g.setColor(0x00FF, 0x00FF, 0x00FF);
                    g.fillRect(listRight - thumbWidth / 2, top + thumbY - thumbHeight / 2, thumbWidth, thumbHeight);
                    g.setColor(100, 100, 100);
                    g.drawRect(listRight - thumbWidth / 2, thumbY + top - thumbHeight / 2, thumbWidth, thumbHeight);
                }

                break;
            }

            // Forms: the title and icons depend on the state, each field is drawn as a label row
            // with its value centred below it, and a highlight pulses red while a field is edited.
            case 0x00000008: //settings
            case 0x0000000E: //logon
            case 0x0000000F: //register phase 1
            case 0x00000010: //register phase 2
            case 0x0000001F: //share get friendphone
            case 0x00000021: //choose level
            case 0x00000024: //ratings
            {

                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                int y = 0;

                switch (this.state)
               {
                    case 0x00000008:
                    setTitle("SETTINGS");
                    if (!inputDone)
                   {
                        setIcons(3, 2);
                    }
                    break;

                    case 0x0000000E:
                    setTitle("LOGON");
                    if (!inputDone)
                   {
                        setIcons(3, 2);
                    }
                    break;

                    case 0x0000000F:
                    setTitle("REGISTER 1/2");
                    if (!inputDone)
                   {
                        setIcons(3, 2);
                    }
                    break;

                    case 0x00000010:
                    setTitle("REGISTER 2/2");
                    if (!inputDone)
                   {
                        setIcons(3, 2);
                    }
                    break;

                    case 0x0000001F: //share get friendphone
                    setTitle("SHARE");
                    if (!inputDone)
                   {
                        setIcons(1, 2);
                    }
                    break;

                    case 0x00000021: //choose level
                    setTitle("CHOOSE");
                    if (!inputDone)
                   {
                        setIcons(3, 2);
                    }
                    break;

                    case 0x00000024: //ratings
                    setTitle("RATE IT");
                    if (!inputDone)
                   {
                        setIcons(1, 2);
                    }
                    break;

                    default:
                    break;
                }

                // While a field is being edited, these icons replace the state's icons.
                if (inputDone)
               {
                    setIcons(1, 2);
                }

                drawPanel(g, false, true);

                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

                // Fields are four small-font lines apart: the label sits on the first line and the
                // value a line and a half below it.
                int spc = smallFont.getHeight() * 4;

                //paint selection
                drawSelection(g, selected * spc + (smallFont.getHeight() * 2), inputDone);

                //start drawing outside the screen
                int index = ((-(listBottom - listTop)) + (scrollPos >> 8)) / spc * spc;
                int i = index / spc;

                while (true)
               {
                    y = index - (scrollPos >> 8) + ((listBottom - listTop) / 2) + listTop;

                    //paint the label and the values
                    if (i >= 0 && i < activeLabels.length)
                   {
                        if (i < 0)
                       {
                            i += activeLabels.length;
                        }
                        largeFont.drawString(g, activeLabels[i], listLeft, y - largeFont.getHeight() / 2, 0);

                        largeFont.drawString(g, activeValues[i], GameCanvas.screenWidth / 2, y + (smallFont.getHeight() + smallFont.getHeight() / 2), 0x00000002);
                    }
                    //stop drawing choices
                    if (y > listBottom)
                   {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    i++;
                    index += spc;
                }

                //move towards the selection
                scrollPos -= (scrollPos - (selected * spc << 8)) / 8;

                //paint scrollbar
                int scrollValue = clampScroll();
                int max = ((activeLabels.length + 1) * spc) - (listBottom - listTop);

                if (max > 0)
               {

                    int top = listTop;
                    int bot = listBottom;
                    int half = (bot - top) / 8;

                    top = top + half;
                    bot = bot - half;
                    int trackWidth = GameCanvas.screenWidth / 50;
                    int thumbWidth = GameCanvas.screenWidth / 28;
                    int thumbHeight = GameCanvas.screenHeight / 16;
                    //paint track
                    g.setColor(100, 100, 100);
                    g.fillRect(listRight - trackWidth / 2, top, trackWidth, bot - top);
                    //safety boundaries
                    if (scrollValue < 0)
                   {
                        scrollValue = 0;
                    }
                    if (scrollValue > max)
                   {
                        scrollValue = max;
                    }
                    int thumbY = scrollValue * (bot - top) / max;
                    g.setColor(0x00FF, 0x00FF, 0x00FF);
                    g.fillRect(listRight - thumbWidth / 2, top + thumbY - thumbHeight / 2, thumbWidth, thumbHeight);
                    g.setColor(100, 100, 100);
                    g.drawRect(listRight - thumbWidth / 2, thumbY + top - thumbHeight / 2, thumbWidth, thumbHeight);
                }

                break;
            }

            // Wait screen while a request is out: the red bar grows by one pixel per 8 ticks and
            // wraps at half the screen width. After 7680 ticks (30 s) the screen switches to the
            // timeout screen.
            case 0x0000000B: //wait for response screen
            {
                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                drawPanel(g, false, false);
                int x = GameCanvas.screenWidth / 2;
                int y = GameCanvas.screenHeight * 50 / 100;
                smallFont.drawString(g, "COMMUNICATING", x, y, 0x00000002);

                int barY = smallFont.lineHeight + y + smallFont.lineHeight / 2;
                int barX = GameCanvas.screenWidth / 4;
                g.setColor(0x00FF0000);
                g.fillRect(barX, barY, ((int) (ticks - stateStartTicks) >> 3) % (barX * 2), 8);
                g.setColor(0);
                g.drawRect(barX, barY, barX * 2, 8);
                //give up after a while
                if ((int) (ticks - stateStartTicks) > 7680)
               {
                    setScreen(0x00000017, 0);
                }
                break;
            }

            // Centred advertisement; fire goes on to errorReturn, and when an address is set the
            // left softkey opens it.
            case 0x0000000C: //advertisement screen
            {
                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                if (adImage != null)
               {
                    int imgX = (GameCanvas.screenWidth - adImage.frameWidth()) / 2;
                    int imgY = (GameCanvas.screenHeight - adImage.getHeight()) / 2;
                    adImage.draw(g, imgX, imgY);
                }

                if (urlToOpen.length() > 0)
               {
                    setIcons(0, 2);
                    break;
                }
                setIcons(-1, 2);
                break;
            }

            // Two-row login choice drawn like the pause menu, with the list clamped to its first
            // row.
            case 0x0000000D: //existing or new user
            {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setTitle("CONNECT");
                setIcons(3, -1);
                drawPanel(g, false, true);
                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                int spc = smallFont.getHeight() * 2;
                drawSelection(g, selected * spc, false);

                int index = ((-(listBottom - listTop)) + (scrollPos >> 8)) / spc * spc;
                int i = index / spc;

                while (true)
               {
                    int y = index - (scrollPos >> 8) + ((listBottom - listTop) / 2) + listTop;

                    if (i >= 0 && i < loginChoices.length)
                   {
                        smallFont.drawString(g, loginChoices[i], GameCanvas.screenWidth / 2, y - smallFont.getHeight() / 2, 0x00000002);
                    }
                    if (y > listBottom)
                   {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    i++;
                    index += spc;
                }
                scrollPos -= (scrollPos - (selected * spc << 8)) / 8;
                clampScroll();
                break;
            }

            // Shown for one frame: it draws the loading text and queues the start-playing state,
            // whose setup builds the game.
            case 0x00000016: //loading
            {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawPanel(g, false, false);
                int x = GameCanvas.screenWidth / 2;
                int y = GameCanvas.screenHeight * 40 / 100;
                smallFont.drawString(g, "LOADING...", x, y, 0x00000002);
                setScreen(0x00000004, 0);
                break;
            }

            // Blank pause between screens; after 21 frames it enters errorReturn.
            case 0x00000018: //short white pause
            {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                idleFrames++;
                if (idleFrames > 20)
               {
                    setScreen(this.errorReturn, 0);
                }
                break;
            }

            case 0x00000019: //pause menu
            {
                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                setTitle("MENU");
                drawPanel(g, false, true);
                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                int spc = smallFont.getHeight() * 2;

                //paint selection
                drawSelection(g, selected * spc, false);

                //start drawing outside the screen
                int index = ((-(listBottom - listTop)) + (scrollPos >> 8)) / spc * spc;
                int i = index / spc;

                //draw options
                while (true)
               {
                    int y = index - (scrollPos >> 8) + ((listBottom - listTop) / 2) + listTop;

                    if (i >= 0 && i < pauseMenuItems.length)
                   {
                        smallFont.drawString(g, pauseMenuItems[i], GameCanvas.screenWidth / 2, y - smallFont.getHeight() / 2, 0x00000002);
                    }
                    //stop drawing choices
                    if (y > listBottom)
                   {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    i++;
                    index += spc;
                }
                scrollPos -= (scrollPos - (selected * spc << 8)) / 8;
                clampScroll();

                break;
            }

            case 0x0000001B:
            break;

            // The title slides in: timeAlive counts down from 1152 at four per tick, and the x
            // offset follows a sine curve that reaches 0 when timeAlive does, after 288 ticks.
            case 0x00000032: //splash
            {
                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                setTitle("-");
                setIcons(-1, -1);

                //slide the title in
                int timeAlive = 288 * 4;
                timeAlive -= ((int) (ticks - stateStartTicks) << 2);
                int valueX = 0;
                if (timeAlive > 0)
               {
                    valueX = (sin((timeAlive >> 3) - 0x50) - sin(-0x50)) * GameCanvas.screenWidth;
                    valueX = valueX >> 8;
                }

                titleImage.draw(g, valueX + (GameCanvas.screenWidth - titleImage.frameWidth()) / 2, (GameCanvas.screenHeight - titleImage.getHeight()) / 2);

                if (homepageUrl != null && wapUrl != null)
               {
                    int x = 0;
                    int y = 0;

                    //alternate between the two addresses
                    switch ((int) (ticks >> 8) & 1)
                   {
                        case 0:
                        x = (GameCanvas.screenWidth - hudFont.stringWidth(wapUrl)) / 2;
                        y = GameCanvas.screenHeight - hudFont.getHeight() - 4;
                        g.setColor(0x00FF0000);
                        g.drawString(wapUrl, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                        case 1:
                        x = (GameCanvas.screenWidth - hudFont.stringWidth(homepageUrl)) / 2;
                        y = GameCanvas.screenHeight - hudFont.getHeight() - 4;
                        g.setColor(0x00FF0000);
                        g.drawString(homepageUrl, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }

                break;
            }

            // The title slides out to the left over 288 ticks along the same curve run forward,
            // and then the menu opens.
            case 0x00000033: //splash slides out
            {
                //paint background
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                setTitle("-");
                setIcons(-1, 2);

                int timeAlive = ((int) (ticks - stateStartTicks) << 2);
                int valueX = 0;
                if (timeAlive > 0)
               {
                    valueX = (sin((timeAlive >> 3) - 0x50) - sin(-0x50)) * GameCanvas.screenWidth;
                    valueX = valueX >> 8;
                }

                titleImage.draw(g, (GameCanvas.screenWidth - titleImage.frameWidth()) / 2 - valueX, (GameCanvas.screenHeight - titleImage.getHeight()) / 2);

                // 1152 on this times-four scale is 288 ticks.
                if (((int) (ticks - stateStartTicks) << 2) > 1152)
               {
                    setScreen(0x00000003, 0);
                }
                break;
            }

            // Waits 1000 ticks, about four seconds, and then shows the logo.
            case 0x000000C9:
            {
                if (ticks - stateStartTicks > 1000L)
               {
                    setScreen(0x00000001, 0);
                }
                break;
            }

            default:
            {
                //black background
                g.setColor(0x00000000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            }
        }

        // The bar and banner are drawn last so they cover the screen content; they are skipped
        // during play.
        if (state != 0x00000004)
       {
            drawHeader(g);
            drawTitleBanner(g);
        }

        // The worker is closed before -1 is returned to the caller.
        if (exitRequested)
       {
            httpWorker.close();
            return -1;
        }
        else
       {
            return 0;
        }
    }

    /**
     * Routes an action bit mask according to the state. From how the bits are used: 0x8 up, 0x10
     * down, 0x2 left, 0x4 right, 0x1 fire, 0x20 left softkey, flagRight right softkey, 0x200 << k
     * digit k, 0x80000 delete, and 0x100000 a typed character in GameCanvas.lastChar.
     */
    public final void keyPressed(int action)
   {

        switch (state)
       {
            case 0x00000003: //menu
            if ((action & 0x00000008) == 0x00000008)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                selected--;
            }

            if ((action & 0x00000010) == 0x00000010)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                selected++;
            }

            // Fire or the right softkey opens the selected menu item.
            if ((action & 0x00000001) != 0x00000001 && (action & flagRight) != flagRight)
           {
                break;
            }
            SoundManager.getInstance().play(okSound, 0x00000001);
            selectMainMenu();
            break;

            case 0x00000004: //game
            {
                // The right softkey pauses; all other keys go to the game.
                if ((action & flagRight) == flagRight)
               {
                    //open the pause menu
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    setScreen(0x00000019, 0);
                    break;
                }
                if (game != null)
               {
                    game.keyPressed(action);
                }
                break;
            }

            case 0x00000005: //hiscores
            if (!transitioning)
           {
                scrollByKeys(action);
                SoundManager.getInstance().play(okSound, 0x00000001);
                // Fire or the left softkey goes back to the menu.
                if ((action & 0x00000001) == 0x00000001 || (action & 0x00000020) == 0x00000020)
               {
                    urlToOpen = "";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }
                // Left steps back one table (adding 2 modulo 3), and right steps forward one.
                if ((action & 0x00000002) == 0x00000002)
               {
                    //show previous hiscore
                    subState += 2;
                    subState %= 3;
                    showHiscores(subState);
                }
                if ((action & 0x00000004) == 0x00000004)
               {
                    //show next hiscore
                    subState++;
                    subState %= 3;
                    showHiscores(subState);
                }
                // Logged-on players can send the game-over request from here, with zero score,
                // time and level.
                if ((action & flagRight) == flagRight && wantsUpload)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    submitGameOver(0, 0, 0);
                }
            }
            break;

            case 0x00000006: //about
            case 0x00000007: //help
            scrollByKeys(action);
            if ((action & 0x00000001) != 0x00000001 && (action & 0x00000020) != 0x00000020)
           {
                break;
            }
            urlToOpen = "";
            // Leaving help or about returns to the pause menu while a game exists, and to the main
            // menu otherwise.
            if (game != null)
           {
                //back to the pause menu
                if (!transitioning)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000019;
                }
                break;
            }
            if (!transitioning)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
            }
            break;

            case 0x00000008:
            case 0x0000000E:
            case 0x0000000F:
            case 0x00000010:
            case 0x0000001F:
            case 0x00000021:
            case 0x00000024:
            // Text entry sees every key first, and the field's shown value is refreshed from the
            // buffer after each key; the right softkey closes entry and normalises the field.
            if (textEditing)
           {
                //comes first because enter applies to keypresses and has to reach the type routine
                typeKey(action);
                this.activeValues[this.selected] = getText();
                if ((action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    textEditing = false;
                    inputDone = false;
                    normalizeField();
                }
                break;
            }

            if (!inputDone)
           {
                if ((action & 0x00000008) == 0x00000008 && this.selected > 0)
               {
                    this.selected--;
                    SoundManager.getInstance().play(okSound, 0x00000001);
                }

                if ((action & 0x00000010) == 0x00000010 && this.selected < activeLabels.length - 1)
               {
                    this.selected++;
                    SoundManager.getInstance().play(okSound, 0x00000001);
                }

                // Left steps a numeric field down through clampMin, or moves a cycled field to the
                // previous option, wrapping to the last; an unmatched value becomes the first
                // option.
                if ((action & 0x00000002) == 0x00000002 && activeMulti[this.selected] == 1)
               {
                    //Left
                    if (activeModes[this.selected] == 0x00000000)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        int value = 0;
                        try
                       {
                            value = Integer.parseInt(this.activeValues[this.selected]);
                        }
                         catch (Exception e)
                       {
                        }
                        value--;
                        int setValue = clampMin(value);
                        this.activeValues[this.selected] = "" + setValue;
                        normalizeField();
                    }

                    if (activeModes[this.selected] == 0x00000002)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        //pick the previous value in the set
                        int i = 0;
                        while (i < activeOptions[this.selected].length)
                       {
                            if (activeOptions[this.selected][i].toUpperCase().compareTo(this.activeValues[this.selected].toUpperCase()) != 0)
                           {
                                i++;
                                continue;
                            }
                            if (--i < 0)
                           {
                                i = activeOptions[this.selected].length - 1;
                            }
                            this.activeValues[this.selected] = activeOptions[this.selected][i];
                            break;
                        }
                        //use default when the current value is not in the set
                        if (i == activeOptions[this.selected].length)
                       {
                            this.activeValues[this.selected] = activeOptions[this.selected][0];
                        }
                        normalizeField();
                    }
                }
                if ((action & 0x00000004) == 0x00000004)
               {
                    //Right
                    if (activeModes[this.selected] == 0x00000000 && activeMulti[this.selected] == 1)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        int value = 0;
                        try
                       {
                            value = Integer.parseInt(this.activeValues[this.selected]);
                        }
                         catch (Exception e)
                       {
                        }
                        value++;
                        int setValue = clampMax(value);
                        this.activeValues[this.selected] = "" + setValue;
                        normalizeField();
                    }
                    if (activeModes[this.selected] == 0x00000002)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        //pick the next value in the set
                        int i;
                        for (i = 0; i < activeOptions[this.selected].length; i++)
                       {
                            if (activeOptions[this.selected][i].toUpperCase().compareTo(this.activeValues[this.selected].toUpperCase()) == 0)
                           {
                                i++;
                                i %= activeOptions[this.selected].length;
                                this.activeValues[this.selected] = activeOptions[this.selected][i];
                                break;
                            }
                        }
                        //use default when the current value is not in the set
                        if (i == activeOptions[this.selected].length)
                       {
                            this.activeValues[this.selected] = activeOptions[this.selected][0];
                        }
                        normalizeField();
                    }
                }
                // The right softkey submits the form and the left softkey goes back.
                if ((action & flagRight) == flagRight)
               {
                    //Softkey 2
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    validateAndSubmit();
                    break;
                }
                if ((action & 0x00000020) == 0x00000020)
               {
                    //Softkey 1
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    submitForm();
                }
            }
            else
           {
                // While a field is being edited, a keypad digit or a typed 0..9 character is
                // appended to a numeric field if it is shorter than its maximum and its value is
                // still below its limit; for example, with limit 99 and maximum 2, pressing 9 then
                // 5 gives 95.
                int digit = -1;
                //convert keycode to a value between 0 and 9
                switch (action & 0x0007FE00)
               {
                    case (0x00000200):
                    digit = 0;
                    break;
                    case (0x00000400):
                    digit = 1;
                    break;
                    case (0x00000800):
                    digit = 2;
                    break;
                    case (0x00001000):
                    digit = 3;
                    break;
                    case (0x00002000):
                    digit = 4;
                    break;
                    case (0x00004000):
                    digit = 5;
                    break;
                    case (0x00008000):
                    digit = 6;
                    break;
                    case (0x00010000):
                    digit = 7;
                    break;
                    case (0x00020000):
                    digit = 8;
                    break;
                    case (0x00040000):
                    digit = 9;
                    break;
                    default:
                    break;
                }
                if ((action & 0x00100000) == 0x00100000 && GameCanvas.lastChar >= '0' && GameCanvas.lastChar <= '9')
               {
                    digit = GameCanvas.lastChar - '0';
                }

                if (digit != -1)
               {

                    if (activeModes[this.selected] == 0x00000000 && this.activeValues[this.selected].length() < activeMaxLength[this.selected])
                   {
                        int value = activeLimits[this.selected];
                        int newValue = 0;
                        try
                       {
                            newValue = Integer.parseInt(this.activeValues[this.selected]);
                        }
                         catch (Exception e)
                       {
                        }
                        if (value == -1 || (value != -1 && newValue < value))
                       {
                            this.activeValues[this.selected] += Integer.toString(digit);
                        }
                    }
                    if (activeModes[this.selected] == 0x00000001 && this.activeValues[this.selected].length() < activeMaxLength[this.selected])
                   {
                        int value = activeLimits[this.selected];
                        int newValue = Integer.parseInt(this.activeValues[this.selected]);
                        if (value == -1 || (value != -1 && newValue < value))
                       {
                            this.activeValues[this.selected] += Integer.toString(digit);
                        }
                    }
                }
                // A typed backspace is treated as the delete bit, and delete or the left softkey
                // removes the last digit.
                if ((action & 0x00100000) == 0x00100000 && (GameCanvas.lastChar == 0x0008 || GameCanvas.lastChar == 0xFFF8))
               {
                    action = 0x00080000;
                }

                if (((action & 0x00000020) == 0x00000020 || (action & 0x00080000) == 0x00080000) && inputDone)
               {
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    //remove one digit
                    if (activeModes[this.selected] == 0x00000000 && this.activeValues[this.selected].length() > 0)
                   {
                        this.activeValues[this.selected] = this.activeValues[this.selected].substring(0, this.activeValues[this.selected].length() - 1);
                    }
                }
            }
            // A typed Enter (13 or 10) counts as the right softkey.
            if ((action & 0x00100000) == 0x00100000 && (GameCanvas.lastChar == 0x000D || GameCanvas.lastChar == 10))
           {
                action = flagRight;
            }

            // Fire while navigating starts editing the field through cycleOption, and the right
            // softkey while editing ends it.
            if ((!inputDone && (action & 0x00000001) == 0x00000001) || (inputDone && (action & flagRight) == flagRight))
           {
                if (inputDone)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    inputDone = false;
                    normalizeField();
                    break;
                }
                SoundManager.getInstance().play(okSound, 0x00000001);
                cycleOption();
            }
            break;

            // Logon notice: the left softkey returns to the menu, while fire and the right softkey
            // play the confirm sound and call onOptionChanged.
            case 0x00000009: //logon notice
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    onOptionChanged();
                }
                if ((action & 0x00000020) == 0x00000020)
               {
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }
            }
            break;

            // Any key plays the confirm sound, and fire resumes errorReturn.
            case 0x0000000C: //advertisement
            SoundManager.getInstance().play(okSound, 0x00000001);
            if ((action & 0x00000001) == 0x00000001)
           {
                setScreen(errorReturn, 0);
            }
            if ((action & 0x00000020) == 0x00000020 && urlToOpen.length() != 0)
           {
                openUrl();
                exitRequested = true;
            }
            break;

            // Selection is bounded to rows 0 and 1, and the left softkey goes back to the menu.
            case 0x0000000D: //existing or new user
            if ((action & 0x00000008) == 0x00000008)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                if (this.selected > 0)
               {
                    this.selected--;
                }
            }
            if ((action & 0x00000010) == 0x00000010)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                if (this.selected < 1)
               {
                    this.selected++;
                }
            }
            if ((action & 0x00000001) == 0x00000001)
           {
                activateLoginItem();
            }
            if ((action & 0x00000020) == 0x00000020)
           {
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
            }
            break;

            // Fire or the left softkey returns to the form that reported the error.
            case 0x00000011: //error message
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) != 0x00000001 && (action & 0x00000020) != 0x00000020)
               {
                    break;
                }
                SoundManager.getInstance().play(okSound, 0x00000001);
                transitioning = true;
                transitionStart = ticks;
                nextState = errorReturn;
            }
            break;

            // A good registration leads to the logon form, with the level chooser queued for after
            // login; anything else returns to the menu.
            case 0x00000012: //registration response
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) != 0x00000001 && (action & flagRight) != flagRight)
               {
                    break;
                }
                SoundManager.getInstance().play(okSound, 0x00000001);
                urlToOpen = "";
                if (!requestFailed && errorCode == 0)
               {
                    //go on to logon
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x0000000E;
                    pendingScreen = 0x00000021;
                    break;
                }
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000003;
            }
            break;

            // A good login marks the player as logged on and continues to pendingScreen.
            case 0x00000013: //login response
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    urlToOpen = "";
                    if (!requestFailed && errorCode == 0)
                   {
                        wantsUpload = true;
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = pendingScreen;
                    }
                    else
                   {
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x00000003;
                    }
                }

                if ((action & 0x00000020) == 0x00000020 && urlToOpen.length() != 0)
               {
                    openUrl();
                    exitRequested = true;
                }
            }
            break;

            // Game-over, share and rate replies all end at the menu.
            case 0x00000014:
            case 0x00000020:
            case 0x00000025:
            if (!transitioning)
           {
                scrollByKeys(action);
                SoundManager.getInstance().play(okSound, 0x00000001);

                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    urlToOpen = "";
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }

                if ((action & 0x00000020) == 0x00000020 && urlToOpen.length() != 0)
               {
                    openUrl();
                    exitRequested = true;
                }
            }
            break;

            // Fire or the right softkey uploads the ended game's score, stage and seconds, and the
            // left softkey declines.
            case 0x00000015: //new hiscore
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    submitGameOver(lastScore, elapsedSeconds, lastLevel);
                }
                if ((action & 0x00000020) == 0x00000020)
               {
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }
            }
            break;

            // Confirming the timeout screen exits the application.
            case 0x00000017: //time out screen
            scrollByKeys(action);
            if ((action & 0x00000001) != 0x00000001 && (action & flagRight) != flagRight)
           {
                break;
            }
            SoundManager.getInstance().play(okSound, 0x00000001);
            exitRequested = true;
            break;

            // Rows are clamped to 0..2 rather than wrapping.
            case 0x00000019: //pause menu
            if ((action & 0x00000008) == 0x00000008)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                if (this.selected > 0)
               {
                    this.selected--;
                }
            }
            if ((action & 0x00000010) == 0x00000010)
           {
                SoundManager.getInstance().play(okSound, 0x00000001);
                if (this.selected < 2)
               {
                    this.selected++;
                }
            }
            if ((action & 0x00000001) == 0x00000001)
           {
                activatePauseItem();
            }
            break;

            // Confirming sends the score the load-level notice was about, while the left softkey
            // drops the game and returns to the menu.
            case 0x0000001A: //load level notice
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    submitScore(game.score, game.score - game.level, elapsedSeconds, game.stage, 0x0000001C);
                }
                if ((action & 0x00000020) == 0x00000020)
               {
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    game = null;
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }
            }
            break;

            // A good reply continues with the next level through state 0x1D.
            case 0x0000001C: //level score response
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    urlToOpen = "";
                    if (!requestFailed && errorCode == 0)
                   {
                        //continue with the next level
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x0000001D;
                    }
                    else
                   {
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x00000003;
                    }
                }

                if ((action & 0x00000020) == 0x00000020 && urlToOpen.length() != 0)
               {
                    openUrl();
                    exitRequested = true;
                }
            }
            break;

            // Logged-on players go on to the friend form. Others go to the logon form if an id is
            // known and login has not failed, or else to the login choice, with the friend form
            // queued for after login.
            case 0x0000001E: //share notice
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    if (wantsUpload)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x0000001F;
                    }
                    else
                   {
                        //log on first
                        SoundManager.getInstance().play(backSound, 0x00000001);
                        transitioning = true;
                        transitionStart = ticks;
                        if (playerId.length() != 0 && !loginFailed)
                       {
                            pendingScreen = 0x0000001F;
                            nextState = 0x0000000E;
                        }
                        else
                       {
                            pendingScreen = 0x0000001F;
                            nextState = 0x0000000D;
                        }
                    }
                }
                if ((action & 0x00000020) == 0x00000020)
               {
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    game = null;
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }
            }
            break;

            // A good reply with a level goes to the loader; "0" or a failure ends at the menu.
            case 0x00000022: //previous level score response
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    urlToOpen = "";
                    if (!requestFailed && errorCode == 0)
                   {
                        if (levelString.compareTo("0") != 0)
                       {
                            transitioning = true;
                            transitionStart = ticks;
                            nextState = 0x00000016;
                        }
                        else
                       {
                            transitioning = true;
                            transitionStart = ticks;
                            nextState = 0x00000003;
                        }
                    }
                    else
                   {
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x00000003;
                    }
                }

                if ((action & 0x00000020) == 0x00000020 && urlToOpen.length() != 0)
               {
                    openUrl();
                    exitRequested = true;
                }
            }
            break;

            // Same routing as the share notice, with the rating form as the destination.
            case 0x00000023: //rate it notice
            if (!transitioning)
           {
                scrollByKeys(action);
                if ((action & 0x00000001) == 0x00000001 || (action & flagRight) == flagRight)
               {
                    if (wantsUpload)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        transitioning = true;
                        transitionStart = ticks;
                        nextState = 0x00000024;
                    }
                    else
                   {
                        //log on first
                        SoundManager.getInstance().play(backSound, 0x00000001);
                        transitioning = true;
                        transitionStart = ticks;
                        if (playerId.length() != 0 && !loginFailed)
                       {
                            pendingScreen = 0x00000024;
                            nextState = 0x0000000E;
                        }
                        else
                       {
                            pendingScreen = 0x00000024;
                            nextState = 0x0000000D;
                        }
                    }
                }
                if ((action & 0x00000020) == 0x00000020)
               {
                    SoundManager.getInstance().play(backSound, 0x00000001);
                    game = null;
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000003;
                }
            }
            break;

            // Fire or the right softkey starts the slide-out, even in the middle of the slide-in.
            case 0x00000032: //splash
            if ((action & 0x00000001) != 0x00000001 && (action & flagRight) != flagRight)
           {
                break;
            }
            setScreen(0x00000033, 0);
            break;

            default:
            break;
        }
    }

    /**
     * Taps below the bar act as the softkeys. Other taps select a row, and a tap on the row
     * already selected activates it, as fire would.
     */
    public final void pointerPressed(int x, int y)
   {
        if (softZone(0, x, y))
       {
            keyPressed(0x00000020);
        }
        else if (softZone(1, x, y))
       {
            keyPressed(flagRight);
        }
        else
       {
            switch (state)
           {
                case 0x00000003: //menu
                if (y < softKeyBarY)
               {
                    // Converts y to a row with the list's centring and scroll; the row is not
                    // wrapped here because selectMainMenu reduces it.
                    int item = (y - smallFont.getHeight() - (listBottom - listTop) / 2 - listTop + (scrollPos >> 8)) / (smallFont.getHeight() * 2);
                    if (selected == item)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        selectMainMenu();
                        break;
                    }
                    selected = item;
                }
                break;

                case 0x00000004: //pass on to the game
                if (game != null)
               {
                    game.pointerPressed(x, y);
                }
                break;

                case 0x00000005: //tap on the title cycles the hiscores
                // A tap on the banner cycles to the next hiscore table, and a tap elsewhere starts
                // a drag.
                if (y < titleY >> 8)
               {
                    SoundManager.getInstance().play(okSound, 0x00000001);
                    subState++;
                    subState %= 3;
                    showHiscores(subState);
                    break;
                }
                beginDrag(x, y);
                break;

                case 0x00000006:
                case 0x00000007:
                case 0x00000009:
                case 0x00000011:
                case 0x00000012:
                case 0x00000013:
                case 0x00000014:
                case 0x00000015:
                case 0x00000017:
                case 0x0000001C:
                case 0x0000001E:
                case 0x00000020:
                case 0x00000023:
                case 0x00000025:
                beginDrag(x, y);
                break;

                case 0x00000008:
                case 0x0000000E:
                case 0x0000000F:
                case 0x00000010:
                case 0x0000001F:
                case 0x00000021:
                case 0x00000024:
                if (y < softKeyBarY && x < listRight - GameCanvas.screenWidth / 32 && !inputDone)
               {
                    // Rows are four small-font lines apart; taps above the first field or below
                    // the last select the nearest field but never activate it.
                    int item = (y - (listBottom - listTop) / 2 - listTop + (scrollPos >> 8)) / (smallFont.getHeight() * 4);
                    int outside;
                    if (item < 0)
                   {
                        outside = 1;
                        item = 0;
                    }
                    else
                   {
                        outside = 0;
                    }
                    if (item >= activeValues.length)
                   {
                        item = activeValues.length - 1;
                        outside = 1;
                    }
                    if (selected == item && outside == 0)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        cycleOption();
                        break;
                    }
                    selected = item;
                }
                break;

                case 0x0000000D: //existing or new user
                if (y < softKeyBarY)
               {
                    int item = (smallFont.getHeight() + y - (listBottom - listTop) / 2 - listTop + (scrollPos >> 8)) / (smallFont.getHeight() * 2);
                    int outside;
                    if (item < 0)
                   {
                        outside = 1;
                        item = 0;
                    }
                    else
                   {
                        outside = 0;
                    }
                    if (item >= loginChoices.length)
                   {
                        item = loginChoices.length - 1;
                        outside = 1;
                    }
                    if (selected == item && outside == 0)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        activateLoginItem();
                        break;
                    }
                    selected = item;
                }
                break;

                case 0x00000019: //pause menu
                if (y < softKeyBarY)
               {
                    int item = (smallFont.getHeight() + y - (listBottom - listTop) / 2 - listTop + (scrollPos >> 8)) / (smallFont.getHeight() * 2);
                    int outside;
                    if (item < 0)
                   {
                        outside = 1;
                        item = 0;
                    }
                    else
                   {
                        outside = 0;
                    }
                    if (item >= pauseMenuItems.length)
                   {
                        item = pauseMenuItems.length - 1;
                        outside = 1;
                    }
                    if (selected == item && outside == 0)
                   {
                        SoundManager.getInstance().play(okSound, 0x00000001);
                        activatePauseItem();
                        break;
                    }
                    selected = item;
                }
                break;

                case 0x00000032: //splash
                setScreen(0x00000033, 0);
                break;

                default:
                break;
            }
        }
    }

    /**
     * Called by the worker when a request fails: it marks the failure and queues the response
     * screen, which then shows the server-error text.
     */
    @Override
    public final void onError(Exception e)
   {
        requestFailed = true;
        responded = true;
        // -1 leaves the current screen in place.
        if (responseTarget != -1)
       {
            setScreen(responseTarget, 0);
        }
    }

    /**
     * Called by the worker with the reply bytes. It parses them according to requestType, stores
     * the error fields and any extra data, and queues responseTarget last, so the screen reads
     * finished values. A reply missing ERRORCODE, ERRORMSG or ERRORTITLE sets requestFailed, and
     * the response screen then shows the server-error text.
     */
    @Override
    public final void onResponse(byte[] data)
   {
        requestFailed = false;
        responded = true;
        // Cleared so that only an address from this reply is offered.
        urlToOpen = "";

        switch (requestType)
       {
            case 0: //register new user
            {
                System.out.println("Response: " + data.length + " bytes");
                //check if it was interpreted correctly
                if (!parseResponse(data))
               {
                    requestFailed = true;
                    break;
                }

                String value;

                value = (String) (responseFields.get("ERRORCODE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                this.errorCode = Integer.parseInt(value);

                value = (String) (responseFields.get("ERRORMSG"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorMessage = value.toUpperCase();

                value = (String) (responseFields.get("ERRORTITLE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorTitle = value.toUpperCase();

                // A registration reply may carry the new id and pincode; they are saved only when
                // at least one of them arrived.
                boolean save = false;
                value = (String) (responseFields.get("PLAYERID"));
                if (value != null)
               {
                    playerId = value;
                    save = true;
                }

                value = (String) (responseFields.get("PASSCODE"));
                if (value != null)
               {
                    this.passcode = Integer.parseInt(value);
                    save = true;
                }

                //only store valid settings
                if (save)
               {
                    saveSettings();
                }

                break;
            }

            case 1: //login
            {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data))
               {
                    requestFailed = true;
                    break;
                }

                String value;

                value = (String) (responseFields.get("ERRORCODE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                this.errorCode = Integer.parseInt(value);

                // A refused login makes play, share and rate send the player back to the login
                // choice.
                if (errorCode != 0)
               {
                    loginFailed = true;
                }

                value = (String) (responseFields.get("ERRORMSG"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorMessage = value.toUpperCase();

                value = (String) (responseFields.get("ERRORTITLE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorTitle = value.toUpperCase();

                if (responseFields.get("PLAYSLEFT") != null)
               {
                }

                value = (String) (responseFields.get("URL"));
                if (value != null)
               {
                    urlToOpen = value;
                }
                break;
            }

            case 2: //share
            case 5: //rate
            {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data))
               {
                    requestFailed = true;
                    break;
                }

                String value;

                value = (String) (responseFields.get("ERRORCODE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(value);

                if (this.errorCode != 0)
               {
                    this.loginFailed = true;
                }

                value = (String) (responseFields.get("ERRORMSG"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorMessage = value.toUpperCase();

                value = (String) (responseFields.get("ERRORTITLE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorTitle = value.toUpperCase();

                value = (String) (responseFields.get("URL"));
                if (value != null)
               {
                    urlToOpen = value;
                }
                break;
            }

            case 3: //game over score
            {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data))
               {
                    requestFailed = true;
                    break;
                }

                String value;
                value = (String) (responseFields.get("ERRORCODE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorCode = Integer.parseInt(value);

                value = (String) (responseFields.get("ERRORMSG"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorMessage = value.toUpperCase();

                value = (String) (responseFields.get("ERRORTITLE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorTitle = value.toUpperCase();

                value = (String) (responseFields.get("URL"));
                if (value != null)
               {
                    urlToOpen = value;
                }
                break;
            }

            case 4: //level score, returns the next level
            {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data))
               {
                    requestFailed = true;
                    break;
                }

                String value;
                value = (String) (responseFields.get("ERRORCODE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                this.errorCode = Integer.parseInt(value);

                value = (String) (responseFields.get("ERRORMSG"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorMessage = value.toUpperCase();

                value = (String) (responseFields.get("ERRORTITLE"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                errorTitle = value.toUpperCase();

                // LEVEL is mandatory in this reply, and its text becomes the next level's data.
                value = (String) (responseFields.get("LEVEL"));
                if (value == null)
               {
                    requestFailed = true;
                    break;
                }
                levelString = value;

                value = (String) (responseFields.get("URL"));
                if (value != null)
               {
                    urlToOpen = value;
                }
                break;
            }

            default:
            break;
        }
        if (responseTarget != -1)
       {
            setScreen(responseTarget, 0);
        }
    }

    /**
     * Key releases matter only during play, where they go to the game.
     */
    public final void keyReleased(int action)
   {
        switch (state)
       {
            case 0x00000004: //pass on to the game
            if (game != null)
           {
                game.keyReleased(action);
            }
            break;
            default:
            break;
        }
    }

    /**
     * Releasing ends a text-page drag; during play the game receives the release.
     */
    public final void pointerReleased(int x, int y)
   {
        switch (state)
       {
            case 0x00000004: //pass on to the game
            if (game != null)
           {
                game.pointerReleased(x, y);
            }
            break;
            case 0x00000005:
            case 0x00000006:
            case 0x00000007:
            case 0x00000009:
            case 0x00000011:
            case 0x00000012:
            case 0x00000013:
            case 0x00000014:
            case 0x00000015:
            case 0x00000017:
            case 0x0000001C:
            case 0x0000001E:
            case 0x00000020:
            case 0x00000023:
            case 0x00000025:
            endDrag(x, y);
            break;
            default:
            break;
        }
    }

    // Taps below the panel line act as the left or right softkey
    public final boolean softZone(int action, int x, int y)
   {
        if (y > softKeyBarY)
       {

            // The left half answers for action 0 and the right half for action 1.
            if (x < GameCanvas.screenWidth / 2)
           {

                return action == 0x00000000;
            }
            else
           {
                return action == 0x00000001;
            }
        }
        return false;
    }

    /**
     * Starts a drag only above the bar, remembering the start point and the scroll at that moment.
     */
    public final void beginDrag(int x, int y)
   {
        if (y < softKeyBarY)
       {

            dragging = true;
            dragStartX = x;
            dragStartY = y;
            dragStartPos = scrollOffset;
        }
    }

    public final void endDrag(int x, int y)
   {
        dragging = false;
    }

    /**
     * Moves a text page with the finger. Off the scrollbar, dragging up one pixel scrolls one
     * pixel further; on the scrollbar column the sign flips, so dragging down scrolls further. The
     * offset is clamped to the same range that scrollByKeys uses.
     */
    public final void dragScroll(int eventX, int eventY)
   {
        if (dragging)
       {
            //dragging on the scrollbar moves the other way
            int limit = listRight - GameCanvas.screenWidth / 32;
            if (dragStartX > limit)
           {
                scrollOffset = dragStartPos - ((dragStartY - eventY) << 8);
            }
            else
           {
                scrollOffset = dragStartPos + ((dragStartY - eventY) << 8);
            }

            int max = (((textPanel.getTextHeight() - viewHeight) << 8) + ((smallFont.lineHeight * 2) << 8));
            if (max < 0)
           {
                max = 0;
            }

            if (scrollOffset > max)
           {
                scrollOffset = (max);
            }
            if (scrollOffset < 0)
           {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Lays out and draws the content panel between the banner and the bottom bar, using their
     * target positions so the layout does not follow their easing. It records the list edges and a
     * clip rectangle, shrinks the panel by two pixels per side per tick during a transition, and,
     * when round is set, grows it from the centre after a state starts.
     */
    public final void drawPanel(Graphics g, boolean dropShadow, boolean round)
   {

        int minY, maxY, minX, maxX;

        int top = (titleTargetY >> 8) + (GameCanvas.screenHeight / 40);
        int bottom = (panelTargetY >> 8) - (GameCanvas.screenHeight / 20);

        int lft = GameCanvas.screenWidth / 20;
        int rt = GameCanvas.screenWidth - lft;

        //record clipping
        listLeft = lft;
        listTop = top;
        listRight = rt;
        listBottom = bottom;
        minX = lft;
        minY = top;
        maxY = bottom;
        maxX = rt;

        // The collapse ends the transition: once the shrinking panel would have negative width or
        // height, transitioning is cleared and nextState is queued; for example, a 200-pixel-wide
        // panel collapses after about 50 ticks.
        if (transitioning)
       {
            //shrink the panel
            int shift = (int) (ticks - transitionStart) << 1;

            minX += shift;
            maxX -= shift;
            minY += shift;
            maxY -= shift;

            boolean cap = false;

            //do not allow less than 0 width
            if (maxX < minX)
           {
                cap = true;
                minX = GameCanvas.screenWidth / 2 - 5;
                maxX = GameCanvas.screenWidth / 2 + 5;
            }

            //do not allow less than 0 height
            if (maxY < minY)
           {
                cap = true;
                int halfHeight = (titleTargetY >> 8) + (((panelTargetY >> 8) - (titleTargetY >> 8)) / 2);
                minY = halfHeight - 5;
                maxY = minY + 10;
            }

            if (cap)
           {
                transitioning = false;
                setScreen(nextState, 0);
            }
        }
        else if (round)
       {
            //grow the panel after entering a state
            int width = maxX - minX;

            // The inset starts at half the smaller side less five and shrinks by two pixels per
            // tick, so the panel opens at the same rate it closes.
            int inset = (maxY - minY < width ? maxY - minY : width) / 2 - 5 - ((int) (ticks - stateStartTicks) << 1);

            if (inset > 0)
           {
                minX += inset;
                maxX -= inset;

                minY += inset;
                maxY -= inset;

                //do not allow less than 0 width
                if (maxX < minX)
               {
                    minX = GameCanvas.screenWidth / 2 - 5;
                    maxX = GameCanvas.screenWidth / 2 + 5;
                }

                //do not allow less than 0 height
                if (maxY < minY)
               {
                    int halfHeight = (titleTargetY >> 8) + (((panelTargetY >> 8) - (titleTargetY >> 8)) / 2);
                    minY = halfHeight - 5;
                    maxY = minY + 10;
                }
            }
        }

        //set a nice radius
        int radius;

        // The corner radius is a fortieth of the longer screen side.
        if (GameCanvas.screenHeight > GameCanvas.screenWidth)
       {

            radius = GameCanvas.screenHeight / 40;
        }
        else
       {
            radius = GameCanvas.screenWidth / 40;
        }

        if (!dropShadow)
       {

            g.setColor(240, 240, 240);
            g.fillRoundRect(minX, minY, maxX - minX, maxY - minY, radius, radius);

        }
        else
       {

            g.setColor(227, 227, 227);
            g.fillRoundRect(minX, minY, maxX - minX, maxY - minY, radius, radius);

            //draw outline
            g.setColor(100, 100, 100);
            g.drawRoundRect(minX, minY, maxX - minX, maxY - minY, radius, radius);
        }

        //record clipping (including border)
        clipLeft = minX;
        clipTop = minY;
        clipRight = maxX;
        clipBottom = maxY;

        //adjust panel for rounded borders
        clipTop += (GameCanvas.screenHeight / 64);
        clipBottom -= (GameCanvas.screenHeight / 64);

        panelRadius = radius;
    }

    /**
     * Opens the main menu item under selected, reduced modulo the item count; for example, -20003
     * gives 5, which is HELP.
     */
    public final void selectMainMenu()
   {

        int select = selected % mainMenuItems.length;
        if (select < 0)
       {
            select += mainMenuItems.length;
        }

        if (!transitioning)
       {

            switch (select)
           {
                case 0: //play

                if (playCount < 3)
               {
                    //first plays go directly to the level selector
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000021;
                }
                else if (wantsUpload)
               {
                    //already logged on
                    transitioning = true;
                    transitionStart = ticks;
                    nextState = 0x00000021;
                }
                else if (playerId.length() != 0 && !loginFailed)
               {
                    transitioning = true;
                    transitionStart = ticks;
                    pendingScreen = 0x00000021;
                    nextState = 0x0000000E;
                }
                else
               {
                    //players without account
                    transitioning = true;
                    transitionStart = ticks;
                    pendingScreen = 0x00000021;
                    nextState = 0x0000000D;
                }
                break;

                case 1: //hiscores
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000005;
                break;
                case 2: //share
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x0000001E;
                break;
                case 3: //rate it
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000023;
                break;
                case 4: //settings
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000008;
                break;
                case 5: //help
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000007;
                break;
                case 6: //about
                transitioning = true;
                transitionStart = ticks;
                nextState = 0x00000006;
                break;
                case 7: //exit
                // Exit takes effect in renderFrame, which closes the worker and returns -1.
                exitRequested = true;
                break;
                default:
                break;
            }
        }
    }
}
