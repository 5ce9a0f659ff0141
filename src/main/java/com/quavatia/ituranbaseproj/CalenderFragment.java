/*
 * Shows one month as a grid of six week rows and colors each day with trip data fetched from the
 * server one week at a time, walking backwards through the month. populteCalender writes the plain
 * day numbers, and askToLoadData posts a delayed message to askForMonth, which picks the first
 * seven-day window and calls getMonthTripsDataReverse to start a driver or vehicle request. Each
 * reply reaches connHandler, which parses the days, puts them in front of tripsData, repaints
 * through populteCalenderStatus and asks for the week before, until day 1 is reached. currentMonth
 * is shared by all of these and is moved between the 1st and the last day by several of them, so
 * methods that need a weekday set the day field themselves before reading it.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.asynctasks.GetDriverCalendarTrips;
import com.quavatia.ituranbaseproj.asynctasks.GetVehicleCalendarTrips;
import com.quavatia.ituranbaseproj.dataHolder.FifteenMinuteIntervals_Data;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.dataHolder.SafetyDataHelper;
import com.quavatia.ituranbaseproj.dataHolder.TripData;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalenderFragment extends Fragment{

	ImageView btnExit;
	ImageView imgLeft;
	ImageView imgRight;
	
	/**
	 * One row per displayed week; six rows cover any month, since a 31-day month whose 1st falls
	 * on the last column spans six weeks.
	 */
	ViewGroup[] weeks = new ViewGroup[6];
    TextView txtDateTitle;
    TextView txtPlatformTitle;
    ProgressBar prog_calender;
    /**
     * Month being shown; only its year and month identify it, because populteCalender,
     * populteCalenderStatus, getMonthTripsDataReverse and dayClick all rewrite its day field.
     */
    Calendar currentMonth = null;
    SafetyDataHelper item;
    /**
     * Length of the shown month, written by getMonthTripsDataReverse and used there to clamp
     * request windows.
     */
    int endOfMonth;
    /**
     * Days loaded so far for the shown month; each reply's days go in front, so the list runs in
     * day order from the earliest loaded day to the end of the first requested window.
     */
    ArrayList<TripData> tripsData= new ArrayList<TripData>();;
    
    /**
     * Inflated once and returned again on later onCreateView calls, so rows and listeners are set
     * up only the first time.
     */
    View myView = null;
    
    /**
     * Keeps the given Calendar object itself, which month navigation then changes in place; it
     * affects the grid only when called before the first onCreateView, which otherwise falls back
     * to today.
     */
    public void setStartingDate(Calendar date){
    	currentMonth = date;
     }
	
	
    /**
     * Tag for a plain day cell of the shown month; month holds the 0-based Calendar value, while
     * TripData months are compared as 1-based.
     */
    private class tmpDate{
		int day; int month;
    }
    
	/**
	 * Fills one week row from column offset onwards, numbering cells dayNumber, dayNumber+1 and so
	 * on. Numbers up to monthTotalDays get the previous-month tag -1 when otherMonth is set, or a
	 * tmpDate tag and fillerClick otherwise; numbers past it wrap to 1, 2, ... in grey with tag +1
	 * so dayClick moves to the next month. Example: dayNumber 29 with monthTotalDays 31 writes 29,
	 * 30, 31, then 1, 2, 3, 4.
	 */
	private void popluteWeek(ViewGroup parent, int dayNumber, int offset, int monthTotalDays, boolean otherMonth){
		int mDay = 0;
	    
		for (int i=0; i<7; i++){
			if( i < offset){
				continue;
			}
		
			int pos = i;
			
			// When LTR is true the column index is mirrored, so column 0 is the row's last child.
			if(LTR) pos =  parent.getChildCount()-1 -i;
			TextView txt = (TextView)parent.getChildAt(pos);
			// dayClick is the default; current-month cells swap it for fillerClick below, and
			// populteCalenderStatus later sets dayClick back on days that have trip data.
			txt.setOnClickListener(dayClick);
			if((dayNumber+mDay)<=monthTotalDays){
	   		 if(otherMonth){
	   			txt.setTextColor(0xFF767676);
	   			txt.setTag(-1);
	   		 }else{
	   			 tmpDate tmp = new tmpDate();
	   			 tmp.day = dayNumber+mDay;
	   			 tmp.month = currentMonth.get(Calendar.MONTH);
	   			txt.setOnClickListener(fillerClick);
	   			 txt.setTextColor(0xFF000000);
	   			txt.setTag(tmp);
	   		 }
	   		txt.setText((dayNumber+mDay)+"");
	   	 }else{
	   		 txt.setTextColor(0xFF767676);
	   		 // Days past the month end continue as the next month's dates, e.g. 32 in a 31-day
	   		 // month shows 1.
	   		 txt.setText(((dayNumber+mDay)-monthTotalDays)+"");
	   		txt.setTag(+1);
	   	 }
		mDay++;
		}
	}

	/**
	 * Handles a current-month day with no trip data painted on it: a day after today shows the
	 * future-day popup, any other day, or a cell without a tmpDate tag, shows the data-not-ready
	 * popup.
	 */
	OnClickListener fillerClick = new  OnClickListener(){
		public void onClick(View v){
			tmpDate bundle = (tmpDate)v.getTag();
			if(bundle!= null){
				int year = currentMonth.get(Calendar.YEAR);
				int Bmonth = bundle.month;
				int day = bundle.day;
				Calendar nowDate = Calendar.getInstance();
				int nowYear =  nowDate.get(Calendar.YEAR);
				int nowMonth = nowDate.get(Calendar.MONTH);
				int nowday = nowDate.get(Calendar.DAY_OF_MONTH);
				// Both months here are 0-based Calendar values, so they compare directly; old is
				// true for days later than today.
				boolean old = (year > nowYear || year == nowYear && (Bmonth > nowMonth || Bmonth == nowMonth && day > nowday));
				if(old){
					String btnSafty = getString(R.string.Safety);
					String popup_Future_day = getString(R.string.Futre_day);;
					GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
					return;	
				}
			}
			String btnSafty = getString(R.string.Safety);
			String popup_Future_day = getString(R.string.dataNotReady);;
			GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
			
		}
	};
	
	/**
	 * Handles taps on day cells: Integer tags move one month back or forward like the arrow
	 * buttons, a TripData tag opens the day view, and any other tag, such as the null left on
	 * future days by popluteWeekStatus, shows the future-day popup.
	 */
	OnClickListener dayClick = new  OnClickListener(){
		public void onClick(View v){
			Object obj = v.getTag();
			if (obj instanceof Integer){
				Integer i = (Integer)obj;
				if(i == -1){
					currentMonth.add(Calendar.MONTH, -1);
					populteCalender(currentMonth);
					askToLoadData();
				}else if (i == 1){
					boolean allowed = checkIfMoveMonthIsAllowed();
					if(!allowed) return;
					currentMonth.add(Calendar.MONTH, 1);
					populteCalender(currentMonth);
					askToLoadData();
					
				}
				
				return;
			}
		
			if (! (obj instanceof TripData)){
				String btnSafty = getString(R.string.Safety);
				String popup_Future_day = getString(R.string.Futre_day);;
				GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
				return;
			}
			
			MainActivity activity = (MainActivity)getActivity();
			TripData daytrips = ((TripData)obj);
			// Position of the tapped day in tripsData, which, as the list is in day order, also
			// counts the loaded days before it.
			int index = tripsData.indexOf(daytrips);
			// Moving to the tapped day gives its weekday (1 for Sunday up to 7 for Saturday); the
			// calendar is then put back on the 1st before it is handed to openDayView.
			currentMonth.set(Calendar.DAY_OF_MONTH, daytrips.getDay());
			int actualDayClicked = currentMonth.get(Calendar.DAY_OF_WEEK);
			currentMonth.set(Calendar.DAY_OF_MONTH, 1);
			int dayNumber = currentMonth.get(Calendar.DAY_OF_WEEK);
			int cYear = currentMonth.get(Calendar.YEAR);
			int bMonth = daytrips.getMonth();
			int cDay = daytrips.getDay();
			
			Calendar nowDate = Calendar.getInstance();
			int nowYear =  nowDate.get(Calendar.YEAR);
			int nowMonth = nowDate.get(Calendar.MONTH);
			// TripData months are compared as 1-based, so the 0-based Calendar month is raised by
			// one here, unlike in fillerClick.
			nowMonth += 1;
			int nowday = nowDate.get(Calendar.DAY_OF_MONTH);
			boolean old = (cYear > nowYear || cYear == nowYear && (bMonth > nowMonth || bMonth == nowMonth && cDay > nowday));
			
			if(old){
				String btnSafty = getString(R.string.Safety);
				String popup_Future_day = getString(R.string.Futre_day);;
				GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
				return;	
			}
			int now = dayNumber ;
			for(int jj=0; jj<index; jj++){
				now++;
				if(now%7==0) now = 0;
			}
			
			// The next two checks refuse the tap until the days from that week's Sunday up to the
			// tapped day are loaded. Example: Tuesday the 10th (weekday 3) at index 1 gives
			// clndOffset -2 while 10-3 = 7 > 0, so the data-not-ready popup shows; the second
			// check covers a week whose Sunday is the 1st.
			int clndOffset = index - actualDayClicked;
			if(clndOffset<0 && daytrips.getDay() - actualDayClicked > 0){
				String btnSafty = getString(R.string.Safety);
				String popup_Future_day = getString(R.string.dataNotReady);;
				GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
				return;
			}
			if(index+1-actualDayClicked<0 && daytrips.getDay() - actualDayClicked == 0){
				String btnSafty = getString(R.string.Safety);
				String popup_Future_day = getString(R.string.dataNotReady);;
				GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
				return;
			}
			
			// dayte is one less than the date of the week's Sunday, so it is negative when that
			// Sunday lies in the previous month; clndOffset then becomes dayte, otherwise the
			// tripsData index of that Sunday. Example: Tuesday the 10th at index 9 gives dayte 7
			// and clndOffset 9-3+1 = 7, the index of Sunday the 8th.
			int dayte = daytrips.getDay() - actualDayClicked;
			
			if(dayte<0){
			clndOffset = dayte;
			}else clndOffset = index - actualDayClicked+1;
				
			activity.openDayView(daytrips,tripsData,currentMonth,clndOffset,dayte);
			
		}
	};
	boolean LTR = false;
	
	/**
	 * Writes plain day numbers into all six rows for the month of the given Calendar, which it
	 * leaves on the month's last day. Row 0 is first filled with the previous month's tail, then
	 * every row is overwritten with this month's days from gonetoweek. Example: a month starting
	 * on Wednesday after a 31-day month gives dayNumber 3, so row 0 shows 29, 30, 31, 1-4 and row
	 * 1 starts at 5.
	 */
	private void populteCalender(Calendar currentMonth2) {
		 
		currentMonth2.set(Calendar.DAY_OF_MONTH, 1);
	     // Sunday gives 0 and Saturday 6: the number of leading cells in row 0 that belong to the
	     // previous month.
	     int dayNumber = currentMonth2.get(Calendar.DAY_OF_WEEK)-1;
	     // Stepping back from the 1st reaches the previous month's last day, whose date is that
	     // month's length; stepping forward returns to the 1st.
	     currentMonth2.add(Calendar.DATE, -1);
	     int monthTotalDays = currentMonth2.get(Calendar.DATE);
	     currentMonth2.add(Calendar.DATE, 1);
	     // roll keeps the month fixed, so rolling the 1st back one day lands on this month's last
	     // day, giving its length.
	     currentMonth2.roll(Calendar.DATE, -1);
	     int daysProGone =  currentMonth2.get(Calendar.DATE);
	     
	     popluteWeek(weeks[0], (monthTotalDays-dayNumber)+1, 0, monthTotalDays, true);
	     int gonetoweek = 1;
	     for (int i=0; i<weeks.length; i++){
	    	 if(i>0){
	    		 dayNumber = 0;
	    	 }
	    	 popluteWeek(weeks[i], gonetoweek, dayNumber, daysProGone, false);
	    	 // Only row 0 is shorter, by its leading offset; each later row starts seven days
	    	 // after the one before.
	    	 gonetoweek +=  (7-dayNumber);
	     }
    }

	/**
	 * Paints the one cell of a week row whose number equals the trip's day, counting from
	 * dayNumber at column offset as popluteWeek does and ignoring numbers above max. Past days and
	 * today get dayClick, the trip as tag and the trip's color; a future day keeps dayClick but a
	 * null tag and black text. Returns whether the trip fell in this row.
	 */
	private boolean popluteWeekStatus(ViewGroup parent, TripData trip, int dayNumber, int offset, int max, boolean future){
		boolean inside = false;
		int mDay = 0;
		for (int i=0; i<7; i++){
			if( i < offset){
				continue;
			}
			int pos = i;
			if(LTR) pos =  parent.getChildCount()-1 -i;
			TextView txt = (TextView)parent.getChildAt(pos);
			int textViewDay = (dayNumber+mDay);
	   		 if(textViewDay<=max){
	   			if(textViewDay==trip.getDay()){
	   			 txt.setOnClickListener(dayClick);
	   			txt.setTag(trip);
	   			inside = true;
	   			 if(future){
	   				txt.setTag(null);
	   				 txt.setTextColor(0xFF000000);
	   			 }else
	   			txt.setTextColor(Converter.getColorFromString(trip.getColor()));
	   			}
	   		 }
		 mDay++;
		
		}
		return inside;
	}

	/**
	 * Colors the days in tripsData onto the grid for the month of cal, walking rows and trips
	 * together; connHandler passes its premature flag as isEmpty. Returns false without painting
	 * when there is no data or the first loaded day is in another month, with a popup only in the
	 * empty case when isEmpty is false. Days are taken in ascending order, and a day beyond the
	 * next row's first day ends painting.
	 */
	private boolean populteCalenderStatus(Calendar cal,boolean isEmpty ) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
	     int dayNumber_from = cal.get(Calendar.DAY_OF_WEEK)-1;
	     // First day number of row 1; e.g. offset 3 means row 0 holds days 1-4 and row 1 starts at
	     // 5. Each row covers weekStart up to, but not including, dayNumber_to.
	     int dayNumber_to = 8-dayNumber_from;
	     cal.add(Calendar.DATE, -1);
	     cal.add(Calendar.DATE, 1);
	     // Adding and removing a day leaves the 1st in place; the roll then moves to the last day,
	     // whose date bounds the painted days.
	     cal.roll(Calendar.DATE, -1);
	     int daysProGone =  cal.get(Calendar.DATE);
	     
	     Calendar calNow = Calendar.getInstance();
	     
	     int month = cal.get(Calendar.MONTH);
	     int year = cal.get(Calendar.YEAR);
	     
	     int nowMonth = calNow.get(Calendar.MONTH);
	     int nowDay = calNow.get(Calendar.DAY_OF_MONTH);
	     int nowYear = calNow.get(Calendar.YEAR);
	     
	  if(tripsData==null||tripsData.size()==0) {
		  
		  if(isEmpty==false){
			String btnSafty = getString(R.string.no_calender_data_title);
			String popup_Future_day = getString(R.string.no_calender_data_message);;
			GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
			 return false;
	     }
	    return false;  
	  }
	  
	  TripData first = tripsData.get(0);
	  int day = first.getDay();
	  // Trip months are 1-based here, Calendar months 0-based.
	  if((month+1)!=first.getMonth()){
		  return false;
	  }
	  
	  // skip the weeks that end before the first returned day
	  int weekStart = 1;
	  int week = 0;
	  while(day > weekStart && day > dayNumber_to && week < weeks.length){
		  week++;
		  dayNumber_from = 0;
		  weekStart = dayNumber_to;
		  dayNumber_to = dayNumber_to + 7;
	  }
	  
	  int i = 0;
	  while(i < tripsData.size() && week < weeks.length){
		  TripData trip = tripsData.get(i);
		  int tripDay = trip.getDay();
		  // A trip inside the current row is painted and the next trip is taken.
		  if(tripDay >= weekStart && tripDay < dayNumber_to){
			  // Both months are 0-based here; a day counts as future only when it is after today.
			  boolean future = year > nowYear || year == nowYear && month >= nowMonth && (month != nowMonth || tripDay > nowDay);
			  popluteWeekStatus(weeks[week], trip, weekStart, dayNumber_from, daysProGone, future);
			  i++;
			  continue;
		  }
		  // A trip just past this row moves the walk to the next row, where it is tested again.
		  if(tripDay <= dayNumber_to){
			  weekStart = dayNumber_to;
			  dayNumber_to = dayNumber_to + 7;
			  week++;
			  dayNumber_from = 0;
			  continue;
		  }
		  break;
	  }
	   
	   return true;
	}

	/**
	 * Previous-month arrow: there is no lower limit; repaints the grid and schedules a new load.
	 */
	OnClickListener leftEvent = new OnClickListener(){
		public void onClick(View v){
			currentMonth.add(Calendar.MONTH, -1);
			populteCalender(currentMonth);
			askToLoadData();
			
		}
	};
    
	/**
	 * Next-month arrow: only allowed while the shown month is before the current one.
	 */
	OnClickListener rightEvent = new OnClickListener(){
		public void onClick(View v){
			boolean allowed = checkIfMoveMonthIsAllowed();
			if(!allowed) return;
			currentMonth.add(Calendar.MONTH, 1);
			populteCalender(currentMonth);
			askToLoadData();
		}
	};
		
	/**
	 * Sets cal to the 1st, stores the month's length in endOfMonth and starts one request for a
	 * window of up to seven days. startDate -7 asks for the last seven days and clears tripsData;
	 * a positive value asks for startDate to startDate+6; -6 sends nothing and returns false; any
	 * other value of zero or below asks for the 1st to startDate+6. connHandler passes the last
	 * reply's first day minus 7, so each window ends the day before the previous one began: first
	 * day 5 gives -2 and the window 1-4, first day 1 gives -6 and loading stops.
	 */
	private boolean getMonthTripsDataReverse(Calendar cal, int startDate){
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(cal.getTimeInMillis());
		endCal.set(Calendar.DAY_OF_MONTH, 1);
		// A copy set to the 1st and rolled back one day stays in the same month and lands on its
		// last day.
		endCal.roll(Calendar.DATE, -1);
		int fromY = cal.get(Calendar.YEAR);
		int fromM = cal.get(Calendar.MONTH);
		int toY =  endCal.get(Calendar.YEAR);
		int toM = endCal.get(Calendar.MONTH);
		int endOfm = endCal.get(Calendar.DAY_OF_MONTH);
		endOfMonth = endOfm;
		if(startDate == -6) return false;
		
		
		
		MainActivity activity = (MainActivity) getActivity();
		
		item = activity.getSafetySelectedItem();
		txtPlatformTitle.setText(item.getName());
				
		int startDay = endOfm ;
		
		
		
		if(startDate == -7){
			 startDay = endOfm - 6;
			 tripsData =  new ArrayList<TripData>();
		}else if(startDate >0){
			startDay = startDate;
			endOfm =  startDay + 6;
		}else{
			endOfm =  startDate + 6;
			startDay = 1;
		}
		
		// A window running past the month end is shifted to the month's last seven days, e.g.
		// start 28 in a 30-day month becomes 24-30.
		if(endOfm>endOfMonth){
			startDay = endOfMonth - 6;
			endOfm = endOfMonth;
		}
		
		// The month is written 1-based without zero padding, the day with two digits.
		String startDateS = Utils.formatString("%04d-%d-%02d", fromY,fromM+1,startDay);
		String endDateS = Utils.formatString("%04d-%d-%02d", toY,toM+1,endOfm);
		
		if(item instanceof Platform){
			Platform pl = (Platform)item;
			// A platform with driver ID "-1", or an empty driver list, is queried by plate;
			// otherwise by its driver, as are other kinds of selected item.
			if(pl.getDriverID().equals("-1") || activity.getDriversList().size()==0){
				GetVehicleCalendarTrips getCalenderEvents = new GetVehicleCalendarTrips();
				getCalenderEvents.init(activity, connHandler);
				// A failure message with the task's what value is queued for Constants.TIME_OUT
				// before the task runs; connHandler removes queued messages of the same what when
				// one arrives, so a reply that comes first cancels it.
				Message sendms = connHandler.obtainMessage(getCalenderEvents.getWhatCommand(),Constants.ARG_RESULT_FAIL,0);
				connHandler.sendMessageDelayed(sendms, Constants.TIME_OUT);
				
				getCalenderEvents.execute(activity.muserName, activity.mpassword,pl.get_Plate()+"",startDateS,endDateS );
		
			}else{
				GetDriverCalendarTrips getCalenderEvents = new GetDriverCalendarTrips();
				getCalenderEvents.init(activity, connHandler);
				Message sendms = connHandler.obtainMessage(getCalenderEvents.getWhatCommand(),Constants.ARG_RESULT_FAIL,0);
				connHandler.sendMessageDelayed(sendms, Constants.TIME_OUT);
				
				getCalenderEvents.execute(activity.muserName, activity.mpassword,pl.getDriverID()+"",startDateS,endDateS );
			}
		}else{
		GetDriverCalendarTrips getCalenderEvents = new GetDriverCalendarTrips();
		getCalenderEvents.init(activity, connHandler);
		Message sendms = connHandler.obtainMessage(getCalenderEvents.getWhatCommand(),Constants.ARG_RESULT_FAIL,0);
		connHandler.sendMessageDelayed(sendms, Constants.TIME_OUT);
		
		getCalenderEvents.execute(activity.muserName, activity.mpassword,item.getDriverID()+"",startDateS,endDateS );
		}
		
		return true;
	}
	
	/**
	 * Runs the delayed load posted by askToLoadData on the main thread, and does nothing once the
	 * fragment is detached from its activity.
	 */
	Handler askForMonth = new Handler(Looper.getMainLooper()){
		public void dispatchMessage(Message message){
			if(getActivity() == null) return;
			Calendar nowDate = Calendar.getInstance();
			int nowMonth = nowDate.get(Calendar.MONTH);
			int Cmonth = currentMonth.get(Calendar.MONTH);
			int nowday = nowDate.get(Calendar.DAY_OF_MONTH);
			int nowYear =  nowDate.get(Calendar.YEAR);
			int cYear = currentMonth.get(Calendar.YEAR);
			// For the current month loading starts at today's week; other months start from their
			// last week. Either way the days of the month shown before are dropped.
			tripsData = new ArrayList<TripData>();
			// Example: today the 20th gives the window 20-26, clamped by getMonthTripsDataReverse
			// if it passes the month end.
			if(cYear==nowYear && nowMonth == Cmonth)
			getMonthTripsDataReverse(currentMonth, nowday);
			else getMonthTripsDataReverse(currentMonth, -7);
		}
	};
	
    /**
     * Receives calendar request results and their timeouts on the main thread. An OK reply is used
     * only if its credentials match the activity's current ones; its days of the shown month are
     * merged in front of tripsData and painted, and then the previous window is requested.
     * Password-change and user-removal results return to login.
     */
    Handler connHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // Clears the pending message with the same what, so a reply and its timeout are not
            // both handled.
            removeMessages(msg.what);
            if (getActivity() == null) return;
            if (msg.what == Constants.WHAT_GET_CALENDER_EVENT) {
            
				if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS)
				{
				// go back to login screen and show promot
					PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
					
					return;		
				}
				
				if (msg.arg1 == Constants.ARG_RESULT_REMOVE_USER)
				{
					PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
					
					return;		
				}
				if (msg.arg1 == Constants.ARG_RESULT_OK){
            	@SuppressWarnings("unchecked")
				HashMap<String,Object> monthData =(HashMap<String, Object>) msg.obj;
                final MainActivity activity = (MainActivity)getActivity();
               if(monthData == null) return;
           	// The reply carries the user name and password it was requested with; replies for a
           	// different login are dropped.
           	String userName = (String)monthData.get("123userName");
        	String userPass = (String)monthData.get("123userPass");
        	
        	if(activity == null) return;
        	if(activity.muserName == null) return;
        	if(activity.mpassword == null) return;
                if(! activity.muserName.equals(userName) || ! activity.mpassword.equals(userPass)) return;
                
			// 0-based; each parsed day's 1-based month is compared against it plus one.
			int previousMonth =  currentMonth.get(Calendar.MONTH) ;
			int minDayToStartFrom = 1;
			boolean ed = false;
			int maxDay = 1;
			ArrayList<TripData> tmpTripsData  = new  ArrayList<TripData>();;
        	
        	
        	// Days sit under keys with an index suffix from 0, with either the driver or the
        	// vehicle prefix; the loop stops at the first index found under neither.
        	String lookfor ="Driver_WeeklyCalendarReport_Day";
        	HashMap<String, Object> daydata = (HashMap<String, Object>) monthData.get(lookfor+0);
        	if(daydata==null) { daydata =  (HashMap<String, Object>) monthData.get("Vehicle_WeeklyCalendarReport_Day"+0); }
        	
        	// true when the reply reached a day of another month
        	boolean premature = false;
        	int day = 0;
        	while(daydata != null){
        		TripData curDayTripData = parseCalenderEvent(daydata);
        		curDayTripData.setEnglish(!LTR);
        		// The English flag starts as the opposite of LTR, is forced off for the eng
        		// language resource and set to LTR for the es-AR and pt-BR cultures.
        		if( activity.getString(R.string.lng).equals("eng")) curDayTripData.setEnglish(false);
        		if( activity.getString(R.string.culture).equals("es-AR") || 
        				activity.getString(R.string.culture).equals("pt-BR")  ) 
        			curDayTripData.setEnglish(LTR);
        		
        		// A day of another month, e.g. in a reply requested before the month was changed,
        		// ends parsing; days already read are kept.
        		if(previousMonth +1 != curDayTripData.getMonth()) {
        			premature =true; break;
        		}
        		tmpTripsData.add(curDayTripData);
        		
        		
        		// The first day read sets the next window; the last day read decides below whether
        		// loading goes on.
        		if(day==0) minDayToStartFrom = curDayTripData.getDay();
        		maxDay = curDayTripData.getDay();
        		
        		day++;
        		daydata = (HashMap<String, Object>) monthData.get(lookfor+day);
        		if(daydata==null) daydata =  (HashMap<String, Object>) monthData.get("Vehicle_WeeklyCalendarReport_Day"+day);
        	}
        	
        	// Merge: the new days go first, then the old list from just after the last entry,
        	// among its first seven, that repeats the new list's last day, so an overlapping day
        	// is not kept twice. Example: new 17-23 and old 24-30 share no day, so all old entries
        	// follow and tripsData becomes 17-30.
        	if(  ! premature || day > 0){
        		if(tmpTripsData.size() >0){
        			TripData trip = tmpTripsData.get(tmpTripsData.size()-1);
        			int startIndex = 0;
        			for(int j=0; j<7 && j < tripsData.size(); j++){
        				if(trip.getDd_mm().equals(tripsData.get(j).getDd_mm())){
        					startIndex = j+1;
        				}
        			}
        			for(int i = startIndex; i < tripsData.size(); i++){
        				tmpTripsData.add(tripsData.get(i));
        			}
        			
        			tripsData = tmpTripsData;
        		}
        	}
        	
          
                // Repaints from the whole merged list, not only the new days.
                boolean worked = populteCalenderStatus(currentMonth,premature);
				
				// A reply holding only another month's days leaves the screen as it is, progress
				// bar included, when nothing could be painted.
				if(! worked && premature && day == 0){
					return;
				}
				
				// maxDay stays 1 when no day was read and is 1 when the reply covered only the
				// 1st; either way no further window is asked for.
				if(maxDay == 1){
					prog_calender.setVisibility(View.INVISIBLE);
					GraphicHelper.hideDialog();
				}else{
					// Asks for the seven days before this reply's first day; false means the reply
					// began on the 1st, so loading ends here.
					ed = getMonthTripsDataReverse(currentMonth, minDayToStartFrom-7 );
					if(ed == false) {
						String month1 = activity.MonthConvertor(currentMonth.get(Calendar.MONTH));
						txtDateTitle.setText(month1+" " + currentMonth.get(Calendar.YEAR));
			        	   prog_calender.setVisibility(View.INVISIBLE);
				    	   GraphicHelper.hideDialog();
					}
				}
				
				if(tmpTripsData.size() ==  0){
					String month1 = activity.MonthConvertor(currentMonth.get(Calendar.MONTH));
					txtDateTitle.setText(month1+" " + currentMonth.get(Calendar.YEAR));
		        	   prog_calender.setVisibility(View.INVISIBLE);
			    	   GraphicHelper.hideDialog();
				}
            	} else {
            		prog_calender.setVisibility(View.INVISIBLE);
            	}

            }//end loading dialog case
        	
        }
    };
	
    /**
     * Builds one TripData from a day entry of the reply: the day's own string fields plus its
     * quarter-hour intervals, read from indexed keys with the driver or vehicle prefix. The day
     * entry and each interval are expected to carry has_trip, which is read directly.
     */
    private TripData parseCalenderEvent(HashMap<String, Object> dayData) {
		String color = (String)dayData.get("color");
		String weekday = (String)dayData.get("weekday");
		String dd_mm = (String)dayData.get("dd_mm");
		String day_offset = (String)dayData.get("day_offset");
		String has_trip = (String)dayData.get("has_trip");
		ArrayList<FifteenMinuteIntervals_Data> allEvents = null;
		// Interval indexes from 0 up to one below the map's size are tried; missing ones are
		// skipped, and allEvents stays null when none is found.
		for(int i=0; i< dayData.size(); i++){
			
			HashMap<String, Object> events = (HashMap<String, Object>)dayData
					.get("Driver_WeeklyCalendarReport_FifteenMinuteIntervals"+i);
				if(events==null)
			events =  (HashMap<String, Object>) dayData.get("Vehicle_WeeklyCalendarReport_FifteenMinuteIntervals"+i);
			if(events==null) continue;
		if(allEvents == null)allEvents =  new ArrayList<FifteenMinuteIntervals_Data>();
		
		FifteenMinuteIntervals_Data item = new FifteenMinuteIntervals_Data();
		String has = (String)events.get("has_trip");
		boolean hasTrip = has.equals("true");
		item.setHas_trip(hasTrip);
		String colorF  = (String)events.get("color");
		item.setColor(colorF);
		String trip_details = (String)events.get("trip_details");
		item.setDetails(trip_details);
		String strip_id = (String)events.get("trip_id");
		item.setId(strip_id);
		String dateEvent = (String)events.get("date");
		item.setDate(dateEvent);
		String time = (String)events.get("time");
		item.setTime(time);
		
		// For a trip interval, the first earlier trip interval with the same trip ID decides: the
		// same hour means a duplicate that is dropped, another hour marks this one as a copy.
		boolean add = true;
		if(item.isHas_trip()){
			for(int j=0;j< allEvents.size(); j++){
				FifteenMinuteIntervals_Data eInt = allEvents.get(j);
				if( eInt.isHas_trip() && eInt.getId().equals(item.getId())){
					if(eInt.getHour()==item.getHour()){
						add=false;
					}else{
						item.setCopy(true);
					}
					break;
				}
		
			}
		}
		if(add) allEvents.add(item);
		}
		
		
		TripData trip = new TripData();
		trip.setColor(color);
		trip.setDay_offset(Converter.StringToInt(day_offset));
		trip.setDd_mm(dd_mm);
		trip.setHas_trip(has_trip.equals("true"));
		trip.setWeekday(weekday);
		if(allEvents != null) trip.set_AllEvents(allEvents);
		
		return trip;
	}

    /**
     * Allows moving forward only while the shown month is before the current month; otherwise
     * shows an error popup and returns false. Example: with today in March, February of the same
     * year passes, March fails, and any later year fails.
     */
    private boolean checkIfMoveMonthIsAllowed(){
		Calendar nowDate = Calendar.getInstance();
		int CcurMonth = currentMonth.get(Calendar.MONTH);
		int Cyear = currentMonth.get(Calendar.YEAR);
		int nowMonth = nowDate.get(Calendar.MONTH);
		int nowYear =  nowDate.get(Calendar.YEAR);
		boolean yes = false;
		if( Cyear <= nowYear) yes = true;
		if( Cyear == nowYear && CcurMonth >= nowMonth) yes = false;
		if(yes == false){
			String btnSafty = getString(R.string.error);
			String popup_Future_day = getString(R.string.timeTravel);;
			GraphicHelper.ShowPopup_alert(getActivity(), btnSafty, popup_Future_day, 0, null, false);
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Titles the header with the shown month, shows the progress bar and restarts the askForMonth
	 * timer; removing the pending message first means quick repeated month changes lead to one
	 * load, for the last month chosen.
	 */
	private void askToLoadData(){
		MainActivity activity = (MainActivity)getActivity();
		String monthName = activity.MonthConvertor(currentMonth.get(Calendar.MONTH));
     	txtDateTitle.setText(monthName+" " + currentMonth.get(Calendar.YEAR));
 		prog_calender.setVisibility(View.VISIBLE);
 		askForMonth.removeMessages(0);
	        
		askForMonth.sendEmptyMessageDelayed(0, askMonthDelayTime );
	}
	int askMonthDelayTime = 300;
    
    /**
     * On the first call only, finds the six week rows and header views, reads the LTR resource,
     * shows the month from setStartingDate or today and starts loading for the activity's selected
     * item.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	 
    	if(myView == null){
    	myView = inflater.inflate(R.layout.fragment_calender, container,false); 
    	
    	weeks[0] = (ViewGroup)myView.findViewById(R.id.tblWeekDays1);
    	weeks[1] = (ViewGroup)myView.findViewById(R.id.tblWeekDays2);
    	weeks[2] = (ViewGroup)myView.findViewById(R.id.tblWeekDays3);
    	weeks[3] = (ViewGroup)myView.findViewById(R.id.tblWeekDays4);
    	weeks[4] = (ViewGroup)myView.findViewById(R.id.tblWeekDays5);
    	weeks[5] = (ViewGroup)myView.findViewById(R.id.tblWeekDays6);
    	
        txtDateTitle = (TextView)myView.findViewById(R.id.txtDateTitle);
        prog_calender = (ProgressBar)myView.findViewById(R.id.prog_calender);
        btnExit = (ImageView)myView.findViewById(R.id.btnExit);
        txtPlatformTitle = (TextView)myView.findViewById(R.id.txtPlatformTitle);
        imgLeft = (ImageView)myView.findViewById(R.id.imgLeft);
        imgRight = (ImageView)myView.findViewById(R.id.imgRight);
		TableRow tblWeekDays = (TableRow)myView.findViewById(R.id.tblWeekDaysTitle); 
		GraphicHelper.initDaysTtlFromResource(tblWeekDays, true);
		// Set before populteCalender, which mirrors columns by it.
		LTR = getString(R.string.LTR).equals("YES");
		imgLeft.setOnClickListener(leftEvent);
		imgRight.setOnClickListener(rightEvent);

		if(currentMonth == null) currentMonth = Calendar.getInstance();
		currentMonth.set(Calendar.DAY_OF_MONTH, 1);
		populteCalender(currentMonth);
		
		
		btnExit.setOnClickListener(Exit);
		MainActivity activity = (MainActivity)getActivity();
		item = activity.getSafetySelectedItem();
		txtPlatformTitle.setText(item.getName());
		askToLoadData();
    	}
    	return myView;
    }
    
	/**
	 * Sends a back key press and release to the activity, so leaving behaves like the back button.
	 */
	OnClickListener Exit = new OnClickListener(){
		public void onClick(View v){
			getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
			getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,  KeyEvent.KEYCODE_BACK));
		}
	};
	
}
