/*
 * Shows one baby's daily summary for a chosen date: a header with the date, arrival and leave rows
 * with temperatures and a daily-diary row, above a list of per-category counts that each open a
 * detail page. onCreate builds an event list limited to a one-day query range. onViewCreated wires
 * the action bar, header and list, registers SummaryRefreshEvent on that list, and asks for fresh
 * data once per set of fragment arguments. A list change rebuilds the header and SummaryData and
 * redraws the adapter, while a finished range query hides the progress dialog opened by
 * onClickRefresh. The overflow menu also drives Excel and PDF export through SummaryExportHelper,
 * whose delegates turn failures into alert messages.
 */
package com.velvivex.guardiancare.regular;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.setting.ExportSetting;
import com.velvivex.guardiancare.summary.GuardianFeaturedFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.HealthFragment;
import com.velvivex.itofoolibrary.home.ProxyEventCalendarDialog;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.setting.ExportHelper;
import com.velvivex.itofoolibrary.summary.Summary;
import com.velvivex.itofoolibrary.summary.SummaryData;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.summaryui.SummaryWeekFragment;
import com.velvivex.itofoolibrary.util.PermissionUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Implements OnItemClickListener itself so that a tapped summary row can be mapped straight to
 * mSummaryData by position.
 */
public class SummaryFragment extends ZFragment implements AdapterView.OnItemClickListener
{
  /**
   * Argument keys. newInstance never writes the refresh key, so Bundle.getBoolean reads it as
   * false the first time a view is created.
   */
  private static final String SUMMARY_ARG_KEY_BABYID = "babyid";
  private static final String SUMMARY_ARG_KEY_EVENT_DATE = "event_date";
  private static final String SUMMARY_ARG_KEY_REFRESH = "needs_refresh";

  /**
   * The date goes in as a Serializable and onCreate casts and clones it. A null date would
   * therefore fail in onCreate.
   */
  public static SummaryFragment newInstance(int babyId, GregorianCalendar date)
  {
    Bundle arguments = new Bundle();
    arguments.putInt(SUMMARY_ARG_KEY_BABYID, babyId);
    arguments.putSerializable(SUMMARY_ARG_KEY_EVENT_DATE, date);
    SummaryFragment fragment = new SummaryFragment();
    fragment.setArguments(arguments);
    return fragment;
  }  

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    Bundle arguments = getArguments();
    // A missing baby id reads as 0. Later code treats 0 as "no baby" and skips the title lookup.
    mBabyId = arguments.getInt(SUMMARY_ARG_KEY_BABYID, 0);    
    mDate = (GregorianCalendar)arguments.getSerializable(SUMMARY_ARG_KEY_EVENT_DATE);
    // The date is cloned so that adding a day does not move mDate itself. The query range runs
    // from mDate to exactly one calendar day later.
    GregorianCalendar after24Hour = (GregorianCalendar) mDate.clone();
    after24Hour.add(java.util.Calendar.DAY_OF_MONTH, 1);
    // This fragment owns the event list. It must be released through
    // destroyEventListWithQueryRange in onDestroy, which pairs with this call.
    mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mDate, after24Hour);

    mExportHelper = new SummaryExportHelper(this, mBabyId);
  }

  @Override
  public void onDestroy()
  {
    // The export helper is shut down before the event list is released and nulled, and both happen
    // before the superclass teardown.
    mExportHelper.onDestroy();

    BabyEvent.destroyEventListWithQueryRange(mEventList);    
    mEventList = null;
    
    super.onDestroy();
  }
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The layout is inflated with no parent; the fragment framework attaches the returned view
		// itself.
		return inflater.inflate(R.layout.summary, null);
	}

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    super.setBackButton();
    super.setCustomTitle(R.string.event_summary);

    // The right-hand action-bar container is shared through the activity, so anything left in it
    // is removed before this fragment's buttons are added.
    FrameLayout actionBarBarRightflet = getActionBarBaseActivity().getBarRightContainer();
    actionBarBarRightflet.removeAllViews();
    LinearLayout barRightLayout = (LinearLayout)getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.summary_bar_layer, null);
    // The button with id refresh opens the overflow menu. Refreshing is item 0 of that menu.
    ImageButton imageBtn = (ImageButton)barRightLayout.findViewById(R.id.refresh);
    imageBtn.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        onClickMore();
      }
      
    });
    imageBtn = (ImageButton)barRightLayout.findViewById(R.id.favor);
    imageBtn.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        onClickFavor();
      }
      
    });
    actionBarBarRightflet.addView(barRightLayout);
    
    mHeaderContainer = (LinearLayout)view.findViewById(R.id.header);
    // The header and mSummaryData must be built before the adapter is attached, because getCount
    // reads mSummaryData.itemArray straight away.
    initHeaderViews();    
        
    initListData();
    
    mListView = (ListView)view.findViewById(R.id.listView);
    mListView.setOnItemClickListener(this);
    mAdapter = new SummaryAdapter();
    mListView.setAdapter(mAdapter);    

    // The delegate is registered only after mAdapter exists, because onListChanged calls
    // mAdapter.notifyDataSetChanged.
    mRefreshEvent = new SummaryRefreshEvent();
    mEventList.addDelegate(mRefreshEvent);
    
    // When the baby is known, the plain title set above is replaced by the baby's title. Tapping
    // it opens that baby's profile.
    if( mBabyId != 0 )
    {
      BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
      if (baby != null) 
      {
        setCustomTitle(baby.getTitle(getActivity()), new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            BabyProfileFragment fragment = BabyProfileFragment.newInstance( mBabyId );            
            pushZFragment( fragment );
          }
        });
      }              
    }    
    
    // The flag is written back into the arguments bundle, which outlives the view. When the view
    // is rebuilt, for example after returning from a pushed fragment, no new fetch and progress
    // dialog are started.
    if( getArguments().getBoolean(SUMMARY_ARG_KEY_REFRESH) == false )
    {
      getArguments().putBoolean(SUMMARY_ARG_KEY_REFRESH, true);
      onClickRefresh();
    }

  }  
  
  /**
   * Restores the baby title and profile link, using the same logic as onViewCreated. If the id is
   * 0 or no baby matches, the current title stays.
   */
  @Override
  public void resetCustomTitle()
  {
    if( mBabyId != 0 )
    {
      BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
      if (baby != null) 
      {
        setCustomTitle(baby.getTitle(getActivity()), new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            BabyProfileFragment fragment = BabyProfileFragment.newInstance( mBabyId );            
            pushZFragment( fragment );
          }
        });
      }              
    }            
  }
  
  /**
   * Formats one event's temperature with one decimal and a Celsius sign, for example 36.8 gives
   * "36.8℃". A null info or null payload returns null, which setLabel shows as the label alone. A
   * missing temperature reads as 0.0 and gives "0.0℃". The decimal separator follows the default
   * locale used by String.format.
   */
  public static String getTemperatureByInformation(EventInformation info)
  {
    if (info == null || info._event == null)
    {
      return null;
    }
    
    double temp = 0.0;
    // Health events keep the reading inside a nested fever object. Every other type is read from a
    // top-level temp field.
    if (info._type == ItofooProtocol.BabyEvent.HEALTH.getEvent())
    {
      JSONObject jsonEvent = Network.parseJSONObjectValue(info._event, "fever");
      if (jsonEvent != null)
      {
        temp = Network.parseDoubleValue(jsonEvent, "temp", 0.0);
      }
    }
    else
    {
      temp = Network.parseDoubleValue(info._event, "temp", 0.0);
    }
    
    return String.format("%.1f℃", temp);
  }
  
  /**
   * Rebuilds every header row from scratch, so it can run both at view creation and after each
   * list change without leaving duplicates. The date row is always added. The arrival, leave and
   * diary rows depend on mEventList.
   */
  private void initHeaderViews()
  {
    mHeaderContainer.removeAllViews();
        
    String date = getString(R.string.event_summary_date);
    String dateString = Utility.getStanderDateFormatString(mDate);

    // "EEEE" gives the full weekday name in the default locale, shown beside the date.
    SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
    String dayOfWeek = sdf.format(mDate.getTime());
    HeaderViewRowWeek headerRowWeek = new HeaderViewRowWeek();
    headerRowWeek.setLabel(headerRowWeek.getLabelTitle(), date, null);
    headerRowWeek.getLabelDate().setText(dateString);
    headerRowWeek.getLabelDate().setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v)
      {

        // Tapping the date opens a calendar picker. Choosing a day replaces mDate and fetches data
        // for it.
        new ProxyEventCalendarDialog(mBabyId, SummaryFragment.this, 0, "daily", "all").showCalendar(mDate, 
                 new CalendarView.OnDateSelectedListener()
                  {
    
                    @Override
                    public void onDateSelected(Calendar calendar, boolean isClick)
                    {          
                      // Only selections the user clicks are acted on. A selection with isClick
                      // false is ignored.
                      if( isClick == true )
                      {
                        // The picker's month is turned into GregorianCalendar's zero-based month,
                        // so 3 becomes 2 (MARCH). The new date has no time of day, so it is
                        // midnight.
                        final GregorianCalendar selected = new GregorianCalendar(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                        
                        // The date change and refresh run 200 ms later on the view's queue, not
                        // inside the picker callback.
                        getView().postDelayed(new Runnable()
                        {
    
                          @Override
                          public void run()
                          {
                            mDate = selected;                  
                            onClickRefresh();                  
                          }
                        
                        }, 200);
                      }
                    }
                 });
      }
    
    });
    headerRowWeek.setLabel(headerRowWeek.getLabelDetail(), dayOfWeek, null);
    headerRowWeek.getWeekEntry().setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // The week summary opens for the week around the date shown now, which may differ from the
        // creation date after a picker change.
        SummaryWeekFragment summaryWeekFragment = SummaryWeekFragment.newInstance(mBabyId, 0, mDate);
        pushZFragment(summaryWeekFragment);
      }
    
    });
    mHeaderContainer.addView(headerRowWeek.getView());

    if(mEventList != null)
    {
      // The filter answers false only for events whose community id is not 0 and that are either
      // temperature events or health events carrying a fever object. Every other event answers
      // true, including any event with community id 0.
      ArrayList<EventInformation> day = mEventList.filterEventsOfDay(mDate, new EventList.IEventFilter()
      {
        
        @Override
        public boolean isFilter(EventInformation eventInfo)
        {
          if( eventInfo._communityId == 0 )
          {
            return true;
          }
          else if( eventInfo._type == ItofooProtocol.BabyEvent.TEMPERATURE.getEvent() )
          {
            return false;
          }
          else if( eventInfo._type == ItofooProtocol.BabyEvent.HEALTH.getEvent() )
          {
            JSONObject jsonFever = Network.parseJSONObjectValue(eventInfo._event, "fever");
            if( jsonFever != null )
            {
              return false;
            }                
          }       
                        
          return true;
        }
        
      });
      
      EventInformation minTemp = null;
      EventInformation maxTemp = null;
      if(day != null && !day.isEmpty())
      {
        // Sorts the day's events by _time, earliest first. Equal times compare as 0, and
        // Collections.sort is stable, so their order is kept.
        Collections.sort(day, new Comparator<EventInformation>()
        {
    
          @Override
          public int compare(EventInformation eventInfo1, EventInformation eventInfo2)
          {
            if(eventInfo1._time.before(eventInfo2._time))
            {
              return -1;
            }
            else if (eventInfo1._time.after(eventInfo2._time))
            {
              return 1;
            }
            return 0;
          }
        
        });      
        // The earliest event supplies the arrival temperature. The latest supplies the leave
        // temperature, but only when there are at least two. With one event, the leave temperature
        // is null and its label shows alone.
        minTemp = day.get(0);
        if( day.size() > 1 )
        {
          maxTemp = day.get( day.size() - 1 );
        }        
      }  
            
      EventInformation arrivalInfo = mEventList.getEventOfDay(mDate, ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
      EventInformation leaveInfo = mEventList.getEventOfDay(mDate, ItofooProtocol.BabyEvent.LEAVE.getEvent());
  
      // If either arrival or leave exists, both rows are shown. The missing one shows its label
      // without a time, and its title tag is null.
      boolean hasKindinoutEvent = (arrivalInfo != null || leaveInfo != null);
  
      if (hasKindinoutEvent) 
      {
        String arrival = getString(R.string.event_title_arrival);
        String arrivalTime = null;
        if (arrivalInfo != null) 
        {
          // DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
          java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getActivity());
          arrivalTime = timeFormat.format(arrivalInfo._time.getTime());
        }
  
        String arrivalTemp = getString(R.string.event_summary_arrivetemp);        
        
        HeaderViewRow headerRow = new HeaderViewRow();
        headerRow.setLabel(headerRow.getLabelTitle(), arrival, arrivalTime);
        headerRow.setLabel(headerRow.getLabelDetail(), arrivalTemp, getTemperatureByInformation(minTemp));
        headerRow.getLabelTitle().setOnClickListener(new View.OnClickListener()
        {      
          @Override
          public void onClick(View v)
          {
            // The tag holds the event to open. It is null when that event or temperature is
            // missing, and then the tap does nothing.
            if( v.getTag() == null )
            {
              return;
            }
            EventInformation info = (EventInformation)v.getTag();
            EventBaseFragment fragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, mDate, null);
            pushZFragment(fragment);
          }
        });
        headerRow.getLabelTitle().setTag(arrivalInfo);
        headerRow.getLabelDetail().setOnClickListener(new View.OnClickListener()
        {      
          @Override
          public void onClick(View v)
          {
            if( v.getTag() == null )
            {
              return;
            }
            EventInformation info = (EventInformation)v.getTag();
            // Health events open in HealthFragment. Any other type opens in the generic
            // EventBaseFragment.
            if( info._type == ItofooProtocol.BabyEvent.HEALTH.getEvent() )
            {
              HealthFragment fragment = HealthFragment.newInstance( mBabyId, ItofooProtocol.BabyEvent.valueOf( info._type ), info, mDate, null );
              pushZFragment(fragment);
            }  
            else
            {
              EventBaseFragment fragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, mDate, null);
              pushZFragment(fragment);
            }            
            
          }
        });
        headerRow.getLabelDetail().setTag( minTemp );
        mHeaderContainer.addView(headerRow.getView());
      }
      
      if (hasKindinoutEvent) 
      {
        String leave = getString(R.string.event_title_leave);
        String leaveTime = null;
        if (leaveInfo != null) 
        {
          java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getActivity());
          leaveTime = timeFormat.format(leaveInfo._time.getTime());
        }
        
        String leaveTemp = getString(R.string.event_summary_leavetemp);
        HeaderViewRow headerRow = new HeaderViewRow();
        headerRow.setLabel(headerRow.getLabelTitle(), leave, leaveTime);
        headerRow.setLabel(headerRow.getLabelDetail(), leaveTemp, getTemperatureByInformation(maxTemp));
        headerRow.getLabelTitle().setOnClickListener(new View.OnClickListener()
        {      
          @Override
          public void onClick(View v)
          {
            if( v.getTag() == null )
            {
              return;
            }
            EventInformation info = (EventInformation)v.getTag();
            EventBaseFragment fragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, mDate, null);
            pushZFragment(fragment);
          }
        });
        headerRow.getLabelTitle().setTag( leaveInfo );
        headerRow.getLabelDetail().setOnClickListener(new View.OnClickListener()
        {      
          @Override
          public void onClick(View v)
          {
            if( v.getTag() == null )
            {
              return;
            }
            EventInformation info = (EventInformation)v.getTag();
            if( info._type == ItofooProtocol.BabyEvent.HEALTH.getEvent() )
            {
              HealthFragment fragment = HealthFragment.newInstance( mBabyId, ItofooProtocol.BabyEvent.valueOf( info._type ), info, mDate, null );
              pushZFragment(fragment);
            }  
            else
            {
              EventBaseFragment fragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, mDate, null);
              pushZFragment(fragment);
            }
            
          }
        }); 
        headerRow.getLabelDetail().setTag( maxTemp );
        mHeaderContainer.addView(headerRow.getView());
      }
      
      // When getAlertVisible is true, an alert row is shown. It passes a null event to the comment
      // dialog, and the evaluation icon is hidden.
      if( BabyEventListFragment.getAlertVisible( mEventList, mDate ) )
      {
        String dailyRead = getContext().getString(R.string.daily_check_readtoday);
        HeaderDailyReadRow headerRow = new HeaderDailyReadRow();
        headerRow.getLabelTitle().setText(dailyRead);
        View.OnClickListener readOnclick = new View.OnClickListener()
        {      
          @Override
          public void onClick(View v)
          {
            BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
            BabyEventListFragment.showCommentDialog( SummaryFragment.this, mDate, baby, null );
          }
        };
        headerRow.getLabelTitle().setOnClickListener(readOnclick);
        headerRow.getImageAlert().setVisibility(View.VISIBLE);
        headerRow.getImageAlert().setOnClickListener(readOnclick);
        headerRow.getImageEvaluation().setVisibility(View.GONE);
        mHeaderContainer.addView(headerRow.getView());
      }
      else
      {
        // Otherwise a row appears only if a diary-sign event exists for the day. That event is
        // passed to the comment dialog, and the evaluation icon shows only when hasEvaluation is
        // true.
        EventInformation dailyRead = mEventList.getEventOfDay(mDate, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent());
        if( dailyRead != null )
        {
          String dailyReadStr = BabyEventListHeader.formatDailyReadString(getContext(), dailyRead);
          HeaderDailyReadRow headerRow = new HeaderDailyReadRow();
          final EventInformation readEvent = dailyRead;
          View.OnClickListener readOnclick = new View.OnClickListener()
          {      
            @Override
            public void onClick(View v)
            {
              BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
              BabyEventListFragment.showCommentDialog( SummaryFragment.this, mDate, baby, readEvent );              
            }
          };
          headerRow.getLabelTitle().setText(dailyReadStr);
          headerRow.getLabelTitle().setOnClickListener(readOnclick);
          headerRow.getImageAlert().setVisibility(View.GONE);
          headerRow.getImageEvaluation().setVisibility( ( BabyEventListFragment.hasEvaluation( mEventList, mDate ) ? View.VISIBLE : View.GONE ) );
          headerRow.getImageEvaluation().setOnClickListener(readOnclick);
          mHeaderContainer.addView(headerRow.getView());
        }        
      }
    }    
  }

	@Override
  public void onDestroyView() 
	{
	  // Pairs with addDelegate in onViewCreated, so list callbacks stop reaching this fragment's
	  // views once they are gone.
	  mEventList.delDelegate(mRefreshEvent);
	  mRefreshEvent = null;
	  
	  super.onDestroyView();
	}
	
	/**
	 * Menu indexes follow the order of R.array.menu_summery_more: 0 refresh, 1 and 2 send Excel or
	 * PDF, 3 and 4 open Excel or PDF, 5 export settings. Any other index does nothing.
	 */
	private void onClickMore()
	{
	  ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(R.string.app_name, R.array.menu_summery_more, new ZDialogFragment.OnMenuClickListener() 
	              {
	                    @Override
	                    public void onClickItem(DialogInterface dialog, int index)
	                    {
	                      switch (index)
	                      {
	                        case 0:
	                        {  
	                          onClickRefresh();
	                          break;
	                        }
	                        case 1:
	                        {
	                          // Each file action first requests external-storage permission. The
	                          // action itself runs only from onGranted.
	                          requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
	                          {

                              @Override
                              public void onGranted()
                              {                                                          
                                onClickSendExcel();
                              }
	                          
	                          });	                          
                          break;
	                        }
                          case 2:
                          {
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
                            {

                              @Override
                              public void onGranted()
                              {                                                          
                                onClickSendPdf();
                              }
                            
                            });                          
	                          break;
	                        }
                          case 3:
                          {
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
                            {

                              @Override
                              public void onGranted()
                              {                                                          
                                onClickOpenExcel();
                              }
                            
                            });
	                          break;
	                        }
	                        case 4:
	                        {
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
                            {

                              @Override
                              public void onGranted()
                              {                                                          
                                onClickOpenPdf();
                              }
                            
                            });
	                          break;
	                        }
                          case 5:
                          {
                            onClickExportSetting();
                            break;
                          }
	                      }
	                    }
	                  });
	  dialog.show(getFragmentManager(), "menu_summery_more");
	}
	
	private void onClickFavor()
	{
	  // When getTrial returns 1, the apply tips dialog is shown instead of the featured page.
	  if( Network.getInstance().getTrial() == 1 )
	  {
	    CommunityTrailUtils.showApplyTipsDialog(getActivity());
	    return;
	  }
	  
	  GuardianFeaturedFragment guardianFeaturedFragment = GuardianFeaturedFragment.newInstance(mBabyId, mDate);
    pushZFragment(guardianFeaturedFragment);
	}
	
	private void onClickRefresh()
	{
	  // The progress dialog is tagged "summary". onQueryRange hides it using the same tag, so both
	  // must stay in step.
	  ZDialogFragment.ZProgressDialogFragment.showProgress( getFragmentManager(), "summary", true );
	  // Results come back asynchronously through SummaryRefreshEvent, not as a return value.
	  mEventList.getDataByDate(mDate);
	}
	
	private void initListData()
	{
	  // A new SummaryData is built on each call. The adapter reads the field directly, so
	  // notifyDataSetChanged afterwards shows the new data.
	  mSummaryData = new SummaryData();
    mSummaryData.generate( mEventList, mDate );
	}
	
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The header rows live in a separate container, not in the ListView, so the position indexes
    // itemArray directly.
    Summary.SummaryItemObject item = mSummaryData.itemArray.get( position ).summaryItemObject;
    SummaryDetailFragment detailFragment = SummaryDetailFragment.newInstance(mBabyId, mDate, item.getType().getType(), item.getTitle());
    pushZFragment(detailFragment);
  }

  /**
   * mSummaryData feeds both the adapter and item clicks. mDate can change through the date picker.
   * mEventList is created in onCreate, released in onDestroy, and is null after that.
   */
  SummaryData mSummaryData;
  SummaryExportHelper mExportHelper;
  SummaryRefreshEvent mRefreshEvent;

  LinearLayout mHeaderContainer;
	ListView mListView;
	SummaryAdapter mAdapter;
  
  int mBabyId;
	GregorianCalendar mDate;
  EventList mEventList;
	
  /**
   * Row data comes from mSummaryData.itemArray, and each row's count is worked out against
   * mEventList for mDate.
   */
  private class SummaryAdapter extends BaseAdapter
  {

    @Override
    public int getCount()
    {      
      return mSummaryData.itemArray.size();
    }

    @Override
    public Object getItem(int position)
    {      
      // No item object or id is provided. onItemClick reads mSummaryData itself.
      return null;
    }
    
    @Override
    public long getItemId(int position)
    {      
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      // New rows are inflated once and their child views cached in a ViewHolder tag. Recycled rows
      // reuse that holder.
      if (convertView == null)
      {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_icon_text_detail, null);
        holder = new ViewHolder();
        holder.icon = (ImageView)convertView.findViewById(R.id.icon);
        holder.title = (TextView)convertView.findViewById(R.id.title);
        holder.detail = (TextView)convertView.findViewById(R.id.detail);
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      
      Summary.SummaryItemObject data = mSummaryData.itemArray.get( position ).summaryItemObject;
      holder.icon.setImageResource( data.getIcon() );
      holder.title.setText( data.getTitle() );
      // The count is worked out again each time a row is bound, so it reflects mEventList at draw
      // time.
      holder.detail.setText( String.valueOf(SummaryData.getSummaryCount( mEventList, mDate, data)) );
      
      return convertView;
    }

    final class ViewHolder
    {
      ImageView icon;
      TextView title;
      TextView detail;
    }   
    
  }  
  
  /**
   * Only onListChanged and onQueryRange do any work. The other callbacks are left empty.
   */
  private class SummaryRefreshEvent implements EventList.EventListContextDelegate
  {
    
    @Override
    public void onListChanged()
    {
      runOnResume(new BaseFragment.DoItOnResume()
      {
        
        @Override
        public void doIt()
        {
          // The header is rebuilt first, then the list data, and only then is the adapter told to
          // redraw from the new mSummaryData.
          initHeaderViews();
          initListData();     
          mAdapter.notifyDataSetChanged();
        }
      
      });      
    }
    
    @Override
    public void onQueryRange(int babyId, ArrayList<EventInformation> range, int[] flags)
    {      
      // The progress dialog is hidden whatever the query returned. The data itself arrives through
      // onListChanged.
      runOnResume(new BaseFragment.DoItOnResume()
      {      

        @Override
        public void doIt()
        {  
          ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "summary");
        }

      });                
    }
    
    @Override
    public void onQueryV2(int babyId, int viewId, int queryId, boolean needOverwrite, boolean moveToFirstPage, BabyEvent.RangeDate queryRange)
    {
      
    }
    
    @Override
    public void onEventEdit(EventInformation oldInformation, EventInformation newInformation)
    {
      
    }

    @Override
    public void onEventNewed(int viewId, EventInformation info)
    {
      
    }
    
    @Override
    public void onEventStateChange(int viewId, EventInformation info)
    {
      
    }

    @Override
    public void onEventModified(EventInformation info)
    {      
    }

    @Override
    public void onEventAdd(EventInformation info)
    {      
    }
    
    @Override
    public void onEventDelete(int viewId, EventInformation info)
    {      
    }
  }  
  
  /**
   * One inflated header row with a title label and a detail label. Each can show a label with an
   * optional styled value.
   */
  private class HeaderViewRow
  {
    View mView;
    TextView mLabelTitle;
    TextView mLabelDetail;
    
    HeaderViewRow()
    {
      mView = getActivity().getLayoutInflater().inflate(R.layout.summary_header, null);
      mLabelTitle = (TextView)mView.findViewById(R.id.title);
      mLabelDetail = (TextView)mView.findViewById(R.id.detail);
    }
    
    public View getView()
    {
      return mView;
    }
    
    public TextView getLabelTitle()
    {
      return mLabelTitle;
    }
    
    public TextView getLabelDetail()
    {
      return mLabelDetail;
    }
    
    /**
     * Sets plain text when time is null. Otherwise it shows "label value" with only the value
     * styled. For example, "Arrival" and "08:15" give "Arrival 08:15", with the span running from
     * 7 to 13 over " 08:15".
     */
    public void setLabel(TextView textView, String label, String time)
    {
      if (time == null)
      {
        textView.setText(label);
      }
      else
      {
        SpannableStringBuilder textto = new SpannableStringBuilder();
        textto.append(label).append(" ").append(time);
        TextAppearanceSpan labelSpan = new TextAppearanceSpan(getActivity(), R.style.Summary_TextAppearance);
        textto.setSpan(labelSpan, label.length(), textto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(textto);
      }
    }
  }
  
  /**
   * A date-header row that adds a date label and a week-entry icon to the title and detail labels.
   */
  private class HeaderViewRowWeek extends HeaderViewRow
  {
    TextView mLabelDate;
    ImageView mWeekEntry;

    HeaderViewRowWeek()
    {
      // The implicit super constructor has already inflated summary_header. Every inherited field
      // is reassigned here from the week layout, so the getters return the week row's views.
      mView = getActivity().getLayoutInflater().inflate(R.layout.summary_header_week, null);
      mLabelTitle = (TextView)mView.findViewById(R.id.title);
      mLabelDate = (TextView)mView.findViewById(R.id.date);
      mLabelDetail = (TextView)mView.findViewById(R.id.detail);
      mWeekEntry = (ImageView)mView.findViewById(R.id.weekEntry);
    }
    
    public ImageView getWeekEntry()
    {
      return mWeekEntry;
    }
    
    public TextView getLabelDate(){
      return mLabelDate;
    }
  }  
  
  /**
   * The diary row: a title plus alert and evaluation icons, whose visibility initHeaderViews sets.
   */
  private class HeaderDailyReadRow
  {
    View mView;
    TextView mLabelTitle;
    ImageView mImageAlert;
    ImageView mImageEvaluation;
    
    HeaderDailyReadRow()
    {
      mView = getActivity().getLayoutInflater().inflate(R.layout.summary_header_title, null);
      mLabelTitle = (TextView)mView.findViewById(R.id.title);
      mImageAlert = (ImageView)mView.findViewById(R.id.alert);
      mImageEvaluation = (ImageView)mView.findViewById(R.id.evaluation);
    }
    
    public View getView()
    {
      return mView;
    }
    
    public TextView getLabelTitle()
    {
      return mLabelTitle;
    }
    
    public ImageView getImageAlert()
    {
      return mImageAlert;
    }
    
    public ImageView getImageEvaluation()
    {
      return mImageEvaluation;
    }
  }
  
  /**
   * Static, so it holds the fragment only through the ExportHelper base. The inner delegates are
   * non-static and must be created with mExportHelper.new.
   */
  private static class SummaryExportHelper extends ExportHelper
  {

    public SummaryExportHelper(SummaryFragment fragment, int babyId)
    {
      super(fragment, babyId);
    }

    /**
     * Used by the send actions. A failure goes to onExportFileFailed unless the helper reports
     * that it is destroyed.
     */
    public class SummarySendFileDelegate extends ExportHelper.ExportSendFileDelegate
    {
      @Override
      public void onExportFileFailed(int errorCode)
      {
        if( isDestroyed() )
        {
          return;
        }
        
        ((SummaryFragment)mFragment).onExportFileFailed(errorCode);
      }
      
    }
    
    /**
     * Used by the open actions. A failure goes to onSendFileFailed unless the helper reports that
     * it is destroyed.
     */
    public class SummaryOpenFileDelegate extends ExportHelper.ExportOpenFileDelegate
    {
      @Override
      public void onExportFileFailed(int errorCode)
      {
        if( isDestroyed() )
        {
          return;
        }
        
        ((SummaryFragment)mFragment).onSendFileFailed(errorCode);
      }
      
    }    
    
  }

  /**
   * Runs through runOnResume. Error code -7 shows export_no_data, and every other code shows
   * export_failed.
   */
  private void onExportFileFailed( final int errorCode )
  {
    runOnResume(new BaseFragment.DoItOnResume()
    {

      @Override
      public void doIt()
      {
        int resId;
        if( errorCode == -7 )
        {
          resId = R.string.export_no_data;
        }
        else
        {
          resId = R.string.export_failed;
        }
        
        mExportHelper.showAlert(resId);            
      }
    
    });
  }
  
  /**
   * Same as onExportFileFailed except the fallback message: -7 shows export_no_data, and any other
   * code shows summary_open_failed.
   */
  private void onSendFileFailed( final int errorCode )
  {
    runOnResume(new BaseFragment.DoItOnResume()
    {

      @Override
      public void doIt()
      {
        int resId;
        if( errorCode == -7 )
        {
          resId = R.string.export_no_data;
        }
        else
        {
          resId = R.string.summary_open_failed;
        }
        
        
        mExportHelper.showAlert(resId);            
      }
    
    });
  }
    
  /**
   * The delegate must be set before the download starts so that a failure reaches the right
   * handler. The Excel actions pass type 0 and the PDF actions pass type 1. Each passes a
   * two-element range of mDate and null.
   */
  private void onClickSendExcel()
  {
    mExportHelper.setOnExportDelegate( mExportHelper.new SummarySendFileDelegate() );    
    mExportHelper.downLoadFileWithType(0, new GregorianCalendar[]{mDate, null});
  }
  
  private void onClickSendPdf()
  {
    mExportHelper.setOnExportDelegate( mExportHelper.new SummarySendFileDelegate() );    
    mExportHelper.downLoadFileWithType(1, new GregorianCalendar[]{mDate, null});
  }
  
  private void onClickOpenExcel()
  {
    mExportHelper.setOnExportDelegate( mExportHelper.new SummaryOpenFileDelegate() );   
    mExportHelper.downLoadFileWithType(0, new GregorianCalendar[]{mDate, null});
  }
  
  private void onClickOpenPdf()
  {
    mExportHelper.setOnExportDelegate( mExportHelper.new SummaryOpenFileDelegate() );
    mExportHelper.downLoadFileWithType(1, new GregorianCalendar[]{mDate, null});
  }
  
  /**
   * Opens the export settings page for this baby.
   */
  private void onClickExportSetting()
  {
    ExportSetting fragment = ExportSetting.newInstance( mBabyId );
    pushZFragment(fragment);
  }

}
