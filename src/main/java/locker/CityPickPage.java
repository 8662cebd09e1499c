/*
 * Lets the user pick a city from a letter-sectioned list, a pinyin-filtered search box, a grid of
 * hot cities, or the city returned by a location lookup. loadData reads cached city records, sorts
 * them by pinyin key, resolves hot cities against that sorted list, and builds the list rows and
 * the letterIndex table that maps letters to list positions. onDataLoaded must run after it,
 * because startLocating throws while cityList is null. Locate callbacks become delayed mHandler
 * messages, so each result is applied only after the loading animation has played. A pick with
 * nonzero coordinates ends in selectCity, which stores the city and finishes the activity.
 */
package locker;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.GridView;

import com.tencent.map.lbsapi.api.SOSOMapLBSApiResult;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.ActionDataSaver;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.PinyinFilter;
import com.tencent.qqpimsecure.plugin.locker.common.view.SizeChangeRelativeLayout;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;
import com.tencent.qqpimsecure.plugin.ulib.components.CityItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tcs.DimenUtil;
import tcs.ListItemModel;
import tcs.LocationService;
import tcs.PinyinHelper;

import tmsdk.common.tcc.PinyinMatch;

import uilib.components.QButton;
import uilib.components.QEditText;
import uilib.components.QImageView;
import uilib.components.QLetterSelectListView;
import uilib.components.QTextView;
import uilib.components.ToastHelper;
import uilib.components.item.ItemClickListener;
import uilib.components.list.ItemViewFactory;
import uilib.components.list.QListAdapter;
import uilib.components.list.QListView;
import uilib.frame.BasePage;
import uilib.frame.PageTemplate;
import uilib.templates.TitleBarTemplate;

public class CityPickPage extends BasePage implements
        View.OnClickListener, ItemClickListener {

    /**
     * Each entry is {original, replacement}. normalizeCityName applies only the first entry found
     * in a name, so order matters when two entries could match the same name.
     */
    private static final ArrayList<String[]> ALIAS_PAIRS;

    // Replaces characters whose pinyin reading is ambiguous with ones that sort under the intended reading.
    static {
        ALIAS_PAIRS = new ArrayList<String[]>();
        ALIAS_PAIRS.add(new String[] {
                "厦门", "下门"
        });
        ALIAS_PAIRS.add(new String[] {
                "重庆", "虫庆"
        });
        ALIAS_PAIRS.add(new String[] {
                "长沙", "常沙"
        });
        ALIAS_PAIRS.add(new String[] {
                "长春", "常春"
        });
        ALIAS_PAIRS.add(new String[] {
                "区", "屈"
        });
        ALIAS_PAIRS.add(new String[] {
                "穆棱", "穆灵"
        });
        ALIAS_PAIRS.add(new String[] {
                "蔚县", "裕县"
        });
        ALIAS_PAIRS.add(new String[] {
                "井陉", "行陉"
        });
        ALIAS_PAIRS.add(new String[] {
                "洪洞", "洪同"
        });
        ALIAS_PAIRS.add(new String[] {
                "六安", "路安"
        });
        ALIAS_PAIRS.add(new String[] {
                "枞阳", "总阳"
        });
        ALIAS_PAIRS.add(new String[] {
                "盱眙", "盱依"
        });
        ALIAS_PAIRS.add(new String[] {
                "黄陂", "黄比"
        });
        ALIAS_PAIRS.add(new String[] {
                "犍为", "前为"
        });
    }

    
    private LockerPlugin lockerHelper = LockerPlugin.getInstance();

    
    /**
     * True from startLocating until applyLocateResult runs. It blocks a second concurrent locate
     * and decides whether a failure may overwrite the header text.
     */
    private boolean isRefreshing = false;

    
    /**
     * Set by the root size listener. A shrink of more than 100 px counts as the soft keyboard
     * opening.
     */
    private boolean keyboardShown = false;

    
    /**
     * Set in onDataLoaded. Until then a tap on the loading image is ignored, because startLocating
     * throws without cityList.
     */
    private boolean cityLoaded = false;

    private QTextView selectedCityView;

    private QImageView loadingImage;

    private Animation scrollAnimation;

    /**
     * Uptime of the latest locate start. It is the base for the animation-aware delay and also
     * acts as the id that stale timeouts compare against.
     */
    private long loadStartTime = 0;

    private long animDuration;

    private LocationService cityService;

    private GridView hotCityGrid;

    private Handler mHandler;

    private TitleBarTemplate cityTemplate;

    private List<CityItem> cityList;

    private PinyinHelper pinyinHelper;

    /**
     * Filled once in loadData from LocationCache.hotCityNames, in that order. It backs the
     * hot-city grid.
     */
    private ArrayList<CityItem> hotCities = new ArrayList<CityItem>();

    private QLetterSelectListView letterSelectView;

    /**
     * Rows shared with cityAdapter: cities in pinyin order, with a non-clickable letter header
     * before each new first letter. It is created in initViews and filled in loadData.
     */
    private List<ListItemModel> cityItems;

    private QListAdapter cityAdapter;

    private QTextView letterHint;

    private View focusAnchor;

    private AutoCompleteTextView searchInput;

    private QListView cityListView;

    private View clearButton;

    public CityPickPage(Context context) {
        super(context, R.layout.y);
    }

    @Override
    public PageTemplate createTemplate() {
        cityTemplate = new TitleBarTemplate(mContext,
                lockerHelper.getString(R.string.a_));

        return cityTemplate;
    }

    /**
     * Builds a clickable item for a hot city and copies coordinates from the matching entry in
     * cities. The binary search needs cities already sorted by cityComparator. A name that is not
     * found keeps 0,0, which onCityClicked later rejects with a toast.
     */
    private CityItem buildCityItem(List<CityItem> cities, String cityName) {
        CityItem item = new CityItem(cityName, 0, 0, pinyinHelper.getKey(normalizeCityName(cityName)), this, true);
        int index = Collections.binarySearch(cities, item, cityComparator);
        item.longitude = (index >= 0 ? cities.get(index).longitude : 0);
        item.latitude = (index >= 0 ? cities.get(index).latitude : 0);

        return item;
    }

    /**
     * Returns the name with at most one alias substitution, the first matching pair, so pinyin
     * keys and first letters follow the intended reading. A name with no match is returned
     * unchanged.
     */
    public static String normalizeCityName(String name) {
        String cityName = name;

        for (String[] pair : ALIAS_PAIRS) {
            if (cityName.indexOf(pair[0]) >= 0) {
                cityName = cityName.replace(pair[0], pair[1]);
                break;
            }
        }

        return cityName;
    }

    /**
     * Builds every item from the cache, sorts them, resolves hot cities, then interleaves letter
     * headers into cityItems while recording each header's list position in letterIndex. It must
     * run before onDataLoaded, and pinyinHelper must already exist.
     */
    public Object loadData() {
        final PinyinMatch pinyinMatch = new PinyinMatch(mContext);
        final List<CityItem> cities = new ArrayList<CityItem>();

        CacheRecord cacheRecord = new CacheRecord();
        cacheRecord.load();
        for (CacheRecord.Record record : cacheRecord.records) {
            String name = record.cityName;

            CityItem item = new CityItem(name, record.latitude, record.longitude,
                    pinyinHelper.getKey(normalizeCityName(name)), this, true);
            cities.add(item);
        }

        // Sorting here serves both the binary searches in buildCityItem and applyLocateResult and
        // the grouping by first letter below. Without it, a letter could get several headers.
        Collections.sort(cities, cityComparator);

        String[] hotCityNames = LocationCache.hotCityNames;
        for (int i = 0; i < hotCityNames.length; i++) {
            hotCities.add(buildCityItem(cities, hotCityNames[i]));
        }

        // Slot 0 holds position 0, the list's header view, so '#' always has a target. Slots 1..26
        // start null and are filled only for letters that occur.
        letterIndex.add(0);
        for (int i = 0; i < 26; i++) {
            letterIndex.add(null);
        }
        char letter = '#';
        int index = 1;
        for (int i = 0; i < cities.size(); i++) {
            CityItem item = cities.get(i);
            String pinyin = pinyinMatch.match(normalizeCityName(item.cityName)
                    .charAt(0));
            // A city whose first character yields no pinyin gets no header. It falls under the
            // previous letter's section, or under '#' if no letter has appeared yet.
            if (!TextUtils.isEmpty(pinyin)) {
                char c = Character.toUpperCase(pinyin.charAt(0));

                if (c != letter) {
                    letter = c;
                    cityItems.add(new CityItem(String.valueOf(letter), 0, 0,
                            null, this, false));
                    // List position = city index i plus headers added so far, where index starts
                    // at 1. The extra 1 accounts for the list header view. Example: the first
                    // header comes before city 0 and lands at 1. A second letter starting at city
                    // 5 gets 5 + 2 = 7, after the header view, header A and cities 0..4.
                    letterIndex.set(letter - 'A' + 1, i + index);
                    index++;
                }
            }

            cityItems.add(item);
        }

        cityList = cities;
        return null;
    }

    /**
     * Starts the first locate, hooks a pinyin-filtered adapter over cityList to the search box,
     * refreshes the main list and fills the hot-city grid. It relies on the lists that loadData
     * built.
     */
    public void onDataLoaded(Object data) {
        cityLoaded = true;
        startLocating();

        final PinyinFilter pinyinFilter = new PinyinFilter(null, cityList, new PinyinMatch(mContext));

        final ArrayAdapter<CityItem> dropdownAdapter = new ArrayAdapter<CityItem>(
                mContext, R.layout.f,
                cityList) {
            // On the first call it hands PinyinFilter the adapter's own default filter, then
            // always returns the pinyin filter instead.
            public Filter getFilter() {
                if (pinyinFilter.getOriginalFilter() == null)
                    pinyinFilter.setOriginalFilter(super.getFilter());

                return pinyinFilter;
            }
        };
        searchInput.setDropDownBackgroundDrawable(new ColorDrawable(
                LockerPlugin.getInstance().getColor(R.color.c)));
        searchInput.setAdapter(dropdownAdapter);

        searchInput
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        selectCity(dropdownAdapter.getItem(position));
                    }
                });
        cityAdapter.notifyDataSetChanged();

        hotCityGrid.setHorizontalSpacing(DimenUtil.dip2px(mContext, 11));
        hotCityGrid.setVerticalSpacing(DimenUtil.dip2px(mContext, 10));
        hotCityGrid.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // New buttons get this page as click listener once. Recycled buttons keep it and
                // only have their text and tag replaced.
                if (convertView == null) {
                    convertView = new QButton(mContext, 1);

                    convertView.setOnClickListener(CityPickPage.this);
                }

                QButton view = (QButton) convertView;
                view.setText(hotCities.get(position).cityName);
                // The tag carries the CityItem, so onClick can route a grid tap to onCityClicked.
                view.setTag(hotCities.get(position));

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return hotCities.size();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Message 7 hides the letter hint. Message 8 applies a locate result, where obj is the
        // city name or null and arg1 is the error.
        mHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case 7:
                        letterHint.setVisibility(View.INVISIBLE);
                        break;
                    case 8:
                        String city = (String) msg.obj;
                        applyLocateResult(city != null, city, msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };

        // mHandler must exist before initViews, which posts to it. pinyinHelper must be created
        // before data loading uses it.
        initViews();
        cityService = (LocationService) PiLocker.getInstance()
                .getPluginContext().getService(28);
        pinyinHelper = new PinyinHelper(mContext);

        getHandler().sendEmptyMessage(-1);
    }

    /**
     * Every outcome goes through scheduleLocateResult. Failures carry a string id in the error
     * slot, and success passes the city name from the result.
     */
    private LocationService.LocateListener locateListener = new LocationService.LocateListener() {

        @Override
        public void onLocateFailed() {
            scheduleLocateResult(false, null, R.string.ag);
        }

        @Override
        public void onLocateError() {
            scheduleLocateResult(false, null, R.string.ai);
        }

        @Override
        public void onLocateCanceled() {
            scheduleLocateResult(false, null, R.string.ah);
        }

        @Override
        public void onLocateSuccess(SOSOMapLBSApiResult locationResult, boolean fromGps) {
            scheduleLocateResult(true, locationResult.City, 0);
        }
    };
    
    /**
     * Starts the spinner, shows the locating text, then starts the service and a 4000 ms timeout.
     * A second call while a locate is running does nothing. It throws if cityList is not loaded
     * yet.
     */
    private void startLocating() {
        if (cityList == null)
            throw new RuntimeException("in refresh mCityList=null");

        if (isRefreshing)
            return;

        isRefreshing = true;

        scrollAnimation = AnimationUtils.loadAnimation(mContext, R.anim.a);
        animDuration = scrollAnimation.getDuration();
        loadingImage.startAnimation(scrollAnimation);
        loadStartTime = SystemClock.uptimeMillis();

        selectedCityView.setText(LockerPlugin.getInstance().getString(
                R.string.ab));
        // Clearing the tag means a tap on the header text selects nothing until a locate succeeds.
        selectedCityView.setTag(null);

        cityService.setLocateListener(locateListener);
        cityService.startLocate();

        final long locateStart = loadStartTime;
        // After a success, this timeout still posts a failure. That message reaches
        // applyLocateResult with isRefreshing false, so it leaves the shown city alone.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The timeout of an earlier locate leaves a newer one alone.
                if (locateStart == loadStartTime)
                    scheduleLocateResult(false, null, 0);
            }

        }, 4000);
    }

    /**
     * Delays the result so the loading animation runs at least once. Example: animDuration 1000
     * and 300 ms elapsed give a success delay of 700 and a failure delay of 2700. If more time has
     * passed, the delay clamps to 0.
     */
    private void scheduleLocateResult(boolean success, String city, int error) {
        Message msg = Message.obtain();
        msg.obj = success ? city : null;
        msg.what = 8;
        msg.arg1 = error;

        long delay = (animDuration - (SystemClock.uptimeMillis() - loadStartTime));
        if (delay < 0)
            delay = 0;

        if (success) {
            // A success drops any pending failure or timeout message so it cannot land first.
            // Failures never cancel a queued success.
            mHandler.removeMessages(8);
            mHandler.sendMessageDelayed(msg, delay);
        } else {
            mHandler.sendMessageDelayed(msg, delay + 2000);
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void applyLocateResult(boolean success, String city, int error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && scrollAnimation != null)
            scrollAnimation.cancel();

        scrollAnimation = null;
        loadingImage.clearAnimation();
        loadingImage.setAnimation(null);
        loadingImage.requestLayout();
        loadingImage.invalidate();

        if (success) {
            selectedCityView.setText(city);
            CityItem locatedCity = new CityItem(city, 0, 0, pinyinHelper.getKey(normalizeCityName(city)), null,
                    true);
            int index;
            try {
                index = Collections.binarySearch(cityList, locatedCity, cityComparator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (index >= 0) {
                locatedCity.longitude = cityList.get(index).longitude;
                locatedCity.latitude = cityList.get(index).latitude;
            }
            selectedCityView.setTag(locatedCity);
            LockerPrefs.getInstance().setLastLocCityName(city);
        } else if (isRefreshing) {
            selectedCityView.setText(LockerPlugin.getInstance()
                    .getString(R.string.af));
        }

        isRefreshing = false;
    }

    /**
     * Shows the last located city from preferences, or the locating text when none was ever saved.
     */
    private String getLocatedCityName() {
        String cityName = LockerPrefs.getInstance().getLastLocCityName();
        if (cityName == null) {
            cityName = LockerPlugin.getInstance()
                    .getString(R.string.ab);
        }

        return cityName;
    }

    /**
     * Orders by pinyin key first and breaks ties by raw name. The sort and both binary searches
     * must use this same ordering, or the lookups miss.
     */
    private final Comparator<CityItem> cityComparator = new Comparator<CityItem>() {

        public int compareByPinyin(CityItem c1, CityItem c2) {
            int result = PinyinHelper.compareKeys(c1.pinyinKey, c2.pinyinKey);
            if (result == 0)
                result = c1.cityName.compareTo(c2.cityName);
            return result;
        }

        @Override
        public int compare(CityItem object1, CityItem object2) {
            return compareByPinyin(object1, object2);
        }
    };

    // List position of each letter header: slot 0 is '#', slots 1..26 are A..Z (null when absent).
    private ArrayList<Integer> letterIndex = new ArrayList<Integer>();

    /**
     * The header scrolls with the list and holds the located-city text, the relocate button and a
     * three-column hot-city grid.
     */
    private View createHeaderView() {
        View header = lockerHelper.inflate(mContext, R.layout.z, null);

        selectedCityView = (QTextView) header.findViewById(R.id.cz);
        selectedCityView.setText(getLocatedCityName());

        selectedCityView.setOnClickListener(this);
        
        loadingImage = (QImageView) header.findViewById(R.id.d0);
        loadingImage.setOnClickListener(this);

        hotCityGrid = (GridView) header.findViewById(R.id.d2);
        hotCityGrid.setNumColumns(3);

        return header;
    }

    /**
     * With the keyboard closed, focus moves to the hidden anchor so the search box does not hold
     * it. With the keyboard open, focus stays on the search box.
     */
    private void focusInput() {
        if (!keyboardShown)
            focusAnchor.requestFocus();
        else
            searchInput.requestFocus();
    }

    private void initViews() {
        SizeChangeRelativeLayout root = (SizeChangeRelativeLayout) LockerPlugin
                .findView(this, R.id.cn);
        root.setOnSizeChangeListener(new SizeChangeRelativeLayout.OnSizeChangeListener() {

            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Height changes of 100 px or less, the first layout (oldh 0), and calls before
                // the letter bar exists are ignored. Otherwise a shrink hides the letter bar and a
                // growth shows it.
                if (Math.abs(h - oldh) <= 100 || oldh == 0 || letterSelectView == null)
                    return;

                keyboardShown = (h < oldh);
                letterSelectView.setVisibility(h <= oldh ? View.INVISIBLE
                        : View.VISIBLE);
            }
        });

        searchInput = (AutoCompleteTextView) LockerPlugin
                .findView(this, R.id.ct);
        searchInput.setThreshold(1);
        // Polls every second until the search box has been laid out. It then widens the right
        // padding by the clear button's width so the typed text stays clear of the button.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (searchInput.getWidth() == 0) {
                    mHandler.postDelayed(this, 1000);
                } else {
                    int rightPadding = searchInput.getPaddingRight()
                            + clearButton.getWidth();

                    searchInput.setPadding(
                            searchInput.getPaddingLeft(),
                            searchInput.getPaddingTop(),
                            rightPadding,
                            searchInput.getPaddingBottom());
                }
            }
        }, 1000);

        QEditText edittext = new QEditText(mContext);
        searchInput.setBackgroundDrawable(edittext.getBackground());

        focusAnchor = LockerPlugin.findView(this,
                R.id.cs);

        clearButton = LockerPlugin.findView(this,
                R.id.cu);
        clearButton.setOnClickListener(this);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE
                        : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cityListView = (QListView) LockerPlugin.findView(this, R.id.cv);
        // The list calls its scroll listener as soon as it is set, and that reads the letter bar.
        letterSelectView = (QLetterSelectListView) LockerPlugin
                .findView(this, R.id.cw);
        cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                focusInput();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Finds the first slot whose position is past firstVisibleItem, skips back over
                // empty slots, then steps back once more to the section containing the top row.
                // Example: slots [0, 1, null, 40] with firstVisibleItem 10 stop at slot 3, skip
                // slot 2, and land on slot 1, which is 'A'.
                int index = 0;

                for (; index < letterIndex.size(); index++) {
                    Integer itemCount = letterIndex.get(index);

                    if (itemCount != null && itemCount > firstVisibleItem)
                        break;
                }

                while ((index - 1 >= 0) && (letterIndex.get(index - 1) == null))
                    index--;
                index--;
                char ch = '#';
                if (index >= 1)
                    ch = (char) (index + 'A' - 1);
                letterSelectView.updateSelectLetter(ch);
            }
        });

        letterHint = (QTextView) LockerPlugin.findView(this,
                R.id.cx);
        letterSelectView.setOnTouchingLetterChangedListener(letterListener);

        View header = createHeaderView();
        cityListView.addHeaderView(header);
        
        // Created here so the adapter and loadData share the same list. loadData only appends to
        // it.
        cityItems = new ArrayList<ListItemModel>();
        cityAdapter = new QListAdapter(mContext,
                cityItems, new ItemViewFactory() {

                    @Override
                    public int getViewTypeCount() {
                        return 1;
                    }

                    @Override
                    public View createView(ListItemModel item) {
                        if (item instanceof CityItem)
                            return new CityItemView(mContext);

                        return null;
                    }
                });
        cityListView.setAdapter(cityAdapter);
    }

    private QLetterSelectListView.OnTouchingLetterChangedListener letterListener = new QLetterSelectListView.OnTouchingLetterChangedListener() {

        @Override
        public void onLetterTouchStart() {
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public void onLetterSelected(String c) {
            letterHint.setText(c);
            letterHint.setVisibility(View.VISIBLE);
            // Restarting message 7 keeps the hint visible until 1 s after the last letter
            // selected.
            mHandler.removeMessages(7);
            mHandler.sendEmptyMessageDelayed(7, 1000);
            Integer position = null;

            char ch = c.toLowerCase().charAt(0);
            // '#' maps to slot 0 and letters to 1..26. For example, 'C' gives 1 + 2 = slot 3. Slot
            // 0 is never null, so the fallback loop always stops.
            int index = (ch == '#') ? 0 : (1 + (ch - 'a'));

            // Fall back to the nearest preceding letter that has cities.
            while ((((position = letterIndex.get(index)) == null) && index-- >= 0))
                ;

            if (position != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    cityListView.smoothScrollBy(0, 0);
                cityListView.setSelection(position);
            }

            focusInput();
        }

        @Override
        public void onLetterTouchEnd() {
        }

    };

    @Override
    public void onClick(View v) {
        // The loading image relocates only after data load. The clear button empties the search
        // box. Any other view is treated as a city tap through its tag, which covers hot-city
        // buttons and the located-city text.
        if (v == loadingImage) {
            if (cityLoaded) {
                startLocating();
            }
        } else if (v == clearButton) {
            searchInput.setText("");
        } else {
            Object data = v.getTag();
            if (data instanceof ListItemModel) {
                onCityClicked((ListItemModel) data, 0);
            }
        }
    }

    /**
     * Copies the city into a cache record, saves it, then closes the activity. Search dropdown
     * picks reach here directly, without the zero-coordinate check.
     */
    private void selectCity(CityItem city) {
        CacheRecord.Record record = new CacheRecord.Record();
        record.longitude = city.longitude;
        record.latitude = city.latitude;
        record.cityName = city.cityName;
        saveSelectedCity(record);

        getActivity().finish();
    }

    @Override
    public void onCityClicked(ListItemModel item, int index) {
        if (item instanceof CityItem) {
            CityItem city = (CityItem) item;

            // Zero in either coordinate marks a city with no cached entry. The user gets a toast
            // naming the city, and the page stays open.
            if (city.longitude == 0 || city.latitude == 0) {
                ToastHelper.show(mContext, "找不到该城市编码:" + city.cityName);
            } else {
                selectCity(city);
            }
        }
    }

    /**
     * Saves the record and sends the change request only when its name differs from the stored
     * city's name. Re-picking the same city does nothing.
     */
    public static void saveSelectedCity(CacheRecord.Record record) {
        CacheRecord.Record oldCity = LocationCache.getInstance().getSavedCity();
        boolean isSame = (oldCity != null) && (oldCity.cityName != null)
                && oldCity.cityName.equals(record.cityName);

        if (!isSame) {
            LocationCache.getInstance().saveCity(record);
            ActionDataSaver.saveAction(264548, null);

            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347782);
            PiLocker.getInstance().sendRequest(bundle, null);
        }
    }
}
