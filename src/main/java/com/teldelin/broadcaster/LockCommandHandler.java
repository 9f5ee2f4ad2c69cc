package com.teldelin.broadcaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.teldelin.bo.LockBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.exception.CommandException;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parses a lock or unlock command text into LockBO rows grouped by pattern and stores them. The
 * forms are "LOCK:X", "LOCK:start,end,pattern" and several such rows separated by ";".
 */
public class LockCommandHandler {
	
	
	private List<LockBO> oneTimeLocks; 

	
	private List<LockBO> defaultLocks;
	
	private List<LockBO> pattern1Locks; //day pattern 1
	private List<LockBO> pattern2Locks;
	private List<LockBO> pattern3Locks;
	private List<LockBO> pattern4Locks;
	private List<LockBO> pattern5Locks;
	private List<LockBO> pattern6Locks;
	private List<LockBO> pattern7Locks; //day pattern 7
	
	private List<LockBO> pattern8Locks;
	private List<LockBO> pattern9Locks;
	private List<LockBO> pattern10Locks;
	private List<LockBO> pattern11Locks;
	
	private Context context;
	private String commandText;
	
	/**
	 * 1 for lock, 2 for unlock; chosen in execute2 before any row is parsed.
	 */
	private Integer lockType;
	
	
	/**
	 * Only patterns that received at least one row are replaced. Stored rows of other patterns for
	 * this lockType stay. Delete precedes insert so a pattern's rows are replaced, not appended.
	 */
	private void saveLocks(){
		MonitorDatabaseAdapter db= new MonitorDatabaseAdapter(context);
		db.open();
        if (oneTimeLocks.size()>0){
        	db.deleteLocks(lockType,-1); //one-time locks
        	db.insertLocks(oneTimeLocks);
        }
        
        if (defaultLocks.size()>0){
        	db.deleteLocks(lockType,0); //Default pattern
        	db.insertLocks(defaultLocks);
        }
        
        if (pattern1Locks.size()>0){
        	db.deleteLocks(lockType,1); //pattern
        	Logger.log("lock","Saving lock list of pattern 1" );
         	db.insertLocks(pattern1Locks);
        }
        if (pattern2Locks.size()>0){
        	db.deleteLocks(lockType,2); //pattern
        	Logger.log("lock","Saving lock list of pattern 2" );
         	db.insertLocks(pattern2Locks);
        }
        if (pattern3Locks.size()>0){
        	db.deleteLocks(lockType,3); //pattern
        	db.insertLocks(pattern3Locks);
        }
        if (pattern4Locks.size()>0){
        	db.deleteLocks(lockType,4); //pattern
        	db.insertLocks(pattern4Locks);
        }
        if (pattern5Locks.size()>0){
        	db.deleteLocks(lockType,5); //pattern
        	db.insertLocks(pattern5Locks);
        }
        if (pattern6Locks.size()>0){
        	db.deleteLocks(lockType,6); //pattern
        	db.insertLocks(pattern6Locks);
        }
        if (pattern7Locks.size()>0){
        	db.deleteLocks(lockType,7); //pattern
        	db.insertLocks(pattern7Locks);
        }
        if (pattern8Locks.size()>0){
        	db.deleteLocks(lockType,8); //pattern
        	db.insertLocks(pattern8Locks);
        }
        if (pattern9Locks.size()>0){
        	db.deleteLocks(lockType,9); //pattern
        	db.insertLocks(pattern9Locks);
        }
        if (pattern10Locks.size()>0){
        	db.deleteLocks(lockType,10); //pattern
        	db.insertLocks(pattern10Locks);
        }
        if (pattern11Locks.size()>0){
        	db.deleteLocks(lockType,11); //pattern
        	db.insertLocks(pattern11Locks);
        }
        db.noOp();
	}
	
	
	public LockCommandHandler(Context context, String cmd) {
		this.oneTimeLocks  = new ArrayList<LockBO>();
		this.defaultLocks = new ArrayList<LockBO>();
		this.pattern1Locks = new ArrayList<LockBO>();
		this.pattern2Locks = new ArrayList<LockBO>();
		this.pattern3Locks = new ArrayList<LockBO>();
		this.pattern4Locks = new ArrayList<LockBO>();
		this.pattern5Locks = new ArrayList<LockBO>();
		this.pattern6Locks = new ArrayList<LockBO>();
		this.pattern7Locks = new ArrayList<LockBO>();
		
		this.pattern8Locks = new ArrayList<LockBO>();
		this.pattern9Locks = new ArrayList<LockBO>();
		this.pattern10Locks = new ArrayList<LockBO>();
		this.pattern11Locks = new ArrayList<LockBO>();
		this.commandText = cmd;
		this.context = context;
	}
	
	
	public void execute2() throws CommandException {
		
		Logger.log("lock", " START :: execute():"+commandText);
		
		Context appContext = context.getApplicationContext();		    
		SharedPreferences preferences = appContext.getSharedPreferences("monitor", 0);
		String locale = preferences.getString("COMMAND_LANGUAGE", "ENGLISH");

		//for english
		String LOCK_SMS_KEY = context.getResources().getString(R.string.lockSMSCommand_en); 
		String UNLOCK_SMS_KEY = context.getResources().getString(R.string.unlockSMSCommand_en);
		
		if (locale.equalsIgnoreCase("ARABIC")) { //for arabic
			LOCK_SMS_KEY=context.getResources().getString(R.string.lockSMSCommand_ar); 
			UNLOCK_SMS_KEY = context.getResources().getString(R.string.unlockSMSCommand_ar);  
		}
		
		//remove a trailing ";" before parsing
		if (commandText.endsWith(";"))
		{
			commandText= commandText.substring(0,commandText.length()-1);
			Logger.log("time","adjusted lock message is: " + commandText);
		}

		
		// StringTokenizer skips empty tokens. Only the first two tokens are used, so text after a
		// second ":" is ignored. Empty text throws; a lone token does nothing.
		StringTokenizer st = new StringTokenizer(commandText,":");
		
		int count = st.countTokens();
		if (count > 1) { //more than 1 parameter
		

	    	String[] value = new String[st.countTokens()];
	        int i = 0;
			while( st.hasMoreElements() ) {
		    	value[i] = (String)st.nextElement();
		        i++;
		    	
		    }
			
			  
			    // The English literals are always accepted, and so are the keys of the command
			    // language.
			    if (value[0].equalsIgnoreCase("UNLOCK") || value[0].equalsIgnoreCase(UNLOCK_SMS_KEY) || 
			    		value[0].equalsIgnoreCase("LOCK")|| value[0].equalsIgnoreCase(LOCK_SMS_KEY))  {
			    	
			    	if (value[0].equalsIgnoreCase("UNLOCK")) {
			    		lockType = 2;   	 		
			    	}
			    	else if (value[0].equalsIgnoreCase(UNLOCK_SMS_KEY)) { 
			    		lockType = 2;   	 
			    	}
			    	else if (value[0].equalsIgnoreCase("LOCK")) { 
			    		lockType = 1;   	    		
			    	}
			    	else if (value[0].equalsIgnoreCase(LOCK_SMS_KEY)) { 
			    		lockType = 1;   	    		
			    	}
			    	
			    	//a single row, or several rows separated by ";"
					StringTokenizer st2 = new StringTokenizer(value[1],";");
					int count2 = st2.countTokens();
					if (count2==1) //not multiple rows. e.g. LOCK:4,11,3
					{
						st2 = new StringTokenizer(value[1],",");
						int count3 = st2.countTokens();
						// X is a number of minutes; a non-numeric value throws
						// NumberFormatException, not CommandException.
						if (count3==1) //LOCK:X"
						{
							String lockText = (String)st2.nextElement();
							float x = 0;
								
							
							x = new Float(lockText).floatValue();
										
							// "LOCK:0" clears the pattern 0 rows and replaces the one-time rows
							// with a row spanning hours 0 to 24.
							if( x == 0 ) {
								
								//unlockOrNoLockPhone phone
								value[1] ="0,24,-1";

								//delete locks of with pattern=0 of that type
								MonitorDatabaseAdapter db= new MonitorDatabaseAdapter(context);
						        db.open();
				        
								Integer tu = 0;
								
								db.deleteLocks(lockType,tu);		
								db.noOp();
								
								//add lockBO range with pattern=0				
								addLockRange(value[1]);
								
								//save alllocks
								saveLocks();
								Logger.log("lock","lock/unlock 0 is received"  );

							}
							else {
								//LOCK/UNLOCK:X is received
								Logger.log("lock","LOCK/UNLOCK:X is received"  );
								//delete all lockBO of with pattern=-1
								MonitorDatabaseAdapter db= new MonitorDatabaseAdapter(context);
						        db.open();
						        db.deleteLocks(lockType,-1);
						        
								db.noOp();
					
								
								//lock for the next x minutes, starting now
								LockBO lock_new = new LockBO();
						
								// The timed lock is stored as pattern 0. It replaces both the
								// one-time rows and the default rows of this type.
								lock_new.setPattern(0);
								lock_new.setType(lockType);
								
								Long start = Calendar.getInstance().getTimeInMillis();
								// Example: X=30 gives 30*60*1000 = 1,800,000 ms after now.
								Long last = start + (long)((x*60)*1000);
								System.out.println(" START TIME : "+start);
								System.out.println(" END TIME : "+last);
								lock_new.setStartTime(start);
								lock_new.setEndTime(last);
								lock_new.setCreated(start);		
								lock_new.setStatus(0);
								
								
								MonitorDatabaseAdapter db2= new MonitorDatabaseAdapter(context);
						        db2.open();
						        
						        db2.deleteLocks(lock_new.getType(),lock_new.getPattern()); // remove existing locks of this type and pattern
						        db2.insertLock(lock_new);
						        db2.noOp();
								
							}
						}
						else if (count3==3) //single row in form of y1,y2,y3:
						{							
							addLockRange(value[1]);
							saveLocks();
							Logger.log("lock","LOCK/UNLOCK:y1,y2,y3 is received"  );
						}
					}
					else //multiple row e.g. LOCK:0,24,-1;4,24,-1
					{
						Logger.log("lock","LOCK/UNLOCK:y1,y2,y3...multiple is received"  );
						// Rows without exactly three fields are skipped by addLockRange; all other
						// rows are saved together.
						String []rows = new String[count2];
						int x = 0;
						
						while (st2.hasMoreElements()) {
							
							rows[x] = (String)st2.nextElement();
							x++;
							
						}
						for (int m=0;m<count2;m++)
						{
							addLockRange(rows[m]);
						}
						saveLocks();
					}
			    	
			    	// Sent after every accepted LOCK/UNLOCK command, including ones that stored
			    	// nothing.
			    	Intent lock_uniock = new Intent("com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY");
			    	//only dynamically registered receivers get this intent
			    	lock_uniock.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			    	context.sendBroadcast(lock_uniock);	   
			    	
			    	
			    	Logger.log("lock"," a lokck/unlock event sent!" );
			    }
				else {
					throw new CommandException("Not a Proper SMS LockBO message"+commandText);
				}
					
		}
		else if (count == 1) { //Do nothing
		}
		else
			throw new CommandException("Not a Proper SMS LockBO message"+commandText);
		

		Logger.log("lock", " END :: execute()");

}
	    	        
	/**
	 * Builds one LockBO from "start,end,pattern". Start and end are decimal hours from the start
	 * of today. Text without exactly three comma fields is ignored. A non-numeric field throws
	 * NumberFormatException.
	 */
	private void addLockRange(String smsLock){
		
		StringTokenizer st2 = new StringTokenizer(smsLock,",");                       
		int count2 = st2.countTokens();
		if (count2 == 3) {
			
			String[] lockElement = new String[st2.countTokens()];
	        int index = 0;
			while( st2.hasMoreElements() ) {
				lockElement[index] = (String)st2.nextElement();
		        index++;
		    	
		    }
			
			//create the LockBO BO
	   	    LockBO lock = new LockBO();
	   	    lock.setType(lockType);
	   	    lock.setPattern(new Integer(lockElement[2]));
	   	    
	   	    Long iCreated = Calendar.getInstance().getTimeInMillis();
	   	 	lock.setCreated(iCreated);	
	   	    
	   	    // set start/end time...
	   	    Calendar cal = MonitorHelper.startOfToday();
	   	    
	   	    Double startT = new Double(lockElement[0]);
	   	    Double endT = new Double(lockElement[1]);
	   	    
	   		Long startTime = cal.getTimeInMillis() + hoursToMillis(startT);
			Long endTime = cal.getTimeInMillis() + hoursToMillis(endT);
	
		    
			//end time already passed today: move the range to the next day
			if (endTime < System.currentTimeMillis())
			{
					Logger.log("lockNew","set initial lock BO: The current time is  after end time, so add one day: " + endT*3600*1000)  ;
					// A fixed 86,400,000 ms rather than a calendar day. Example: "20,22.5,0" at
					// 23:00 ends 22:30 today, already passed, so it becomes tomorrow 20:00–22:30.
					endTime = endTime + 24*3600*1000;
					startTime = startTime +24*3600*1000;
			}
			
				 
			// Runs after the next-day shift. Example: "22,6,0" at 10:00 ends 06:00 today, already
			// passed. It moves to tomorrow 22:00–06:00, then the start moves back to today 22:00.
			if (startT>endT){ //overnight lock: start time belongs to the previous day
					Logger.log("lockNew","set initial lock BO: it is a overnight lock, start time is adjusted back one day");
					startTime = startTime - 24*3600*1000 ; 
					
			}
		    
		   	 
		   	
		    new Integer(lockType.intValue());
		   	lock.setStartTime(startTime);
			lock.setEndTime(endTime);
			
			Logger.log("lock","unlockOrNoLockPhone->set start/end time: " + Long.toString(startTime) + "/"+Long.toString(endTime));

			lock.setCreated(Calendar.getInstance().getTimeInMillis());
			lock.setStatus(0); //no is the status
			
			//now add to the list; for some patterns the lock is shifted forward by a number of days depending on the current day of week
			if (lock.getPattern()==-1)
			{
				oneTimeLocks.add(lock);
			}
			else if (lock.getPattern()==0)
			{
				defaultLocks.add(lock);
			}
			else if (lock.getPattern()==1)
			{
				Logger.log("lock","Add pattern 1 lock to the list"); 
				pattern1Locks.add(lock);
			}
			else if  (lock.getPattern()==2)
			{
				Logger.log("lock","Add pattern 2 lock to the list"); 
				
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,2);
				}
				pattern2Locks.add(lock);
			}
			else if (lock.getPattern()==3)
			{
				pattern3Locks.add(lock);
			}
			else if (lock.getPattern()==4)
			{
				pattern4Locks.add(lock);
			}
			else if (lock.getPattern()==5)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
				{
					shiftLockByDays(lock,4);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern5Locks.add(lock);
			}
			else if (lock.getPattern()==6)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
				{
					shiftLockByDays(lock,4);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern6Locks.add(lock);
			}
			
			else if (lock.getPattern()==7)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,4); // and so on
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern7Locks.add(lock);
			}
			else if (lock.getPattern()==8)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,4); // and so on
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern8Locks.add(lock);
			}
			
			else if (lock.getPattern()==9)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				{
					shiftLockByDays(lock,4); // and so on
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern9Locks.add(lock);
			}
			
			else if (lock.getPattern()==10)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
				{
					shiftLockByDays(lock,4); // and so on
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern10Locks.add(lock);
			}
			
			else if (lock.getPattern()==11)
			{
				Calendar clock = Calendar.getInstance();				
				if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
				{
					shiftLockByDays(lock,1);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
				{
					shiftLockByDays(lock,2);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
				{
					shiftLockByDays(lock,3);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
				{
					shiftLockByDays(lock,4); 
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
				{
					shiftLockByDays(lock,5);
				}
				else if (clock.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				{
					shiftLockByDays(lock,6);
				}
				
				pattern11Locks.add(lock);
			}
			
			
			
			
		}
	}
	
	/**
	 * Adds calendar days, so the local clock time is kept across a daylight saving change, unlike
	 * the fixed 24 h shifts in addLockRange.
	 */
	private void shiftLockByDays (LockBO lock, int days){
		
		Calendar min = Calendar.getInstance();
		min.setTimeInMillis(lock.getStartTime());
		min.add(Calendar.DAY_OF_MONTH, days);
		Calendar max = Calendar.getInstance();
		max.setTimeInMillis(lock.getEndTime());
		max.add(Calendar.DAY_OF_MONTH, days);
	  	lock.setStartTime(min.getTimeInMillis());
	  	lock.setEndTime(max.getTimeInMillis());
		
		
	}
	
	
	/**
	 * Converts decimal hours to milliseconds. The fraction is rounded to whole minutes, so h + m/60
	 * gives h:m. Example: 7.5 gives 7*3,600,000 + 30*60,000 = 27,000,000. The hour part is int
	 * arithmetic, which stays in range up to 24 hours (86,400,000).
	 */
	private Long hoursToMillis(Double hour){
		
		Long time;
		int tm = (int)hour.doubleValue();
		double wholeHours = tm;
		tm *= 3600*1000;
		//fractional part of the hour, converted to minutes
		int minutes = (int)Math.round((hour-wholeHours)*60);
		
		time = (long)((tm)+(minutes * (60*1000)));
		
		return time;
	}
	

}
