/*
 * Keeps an in-memory list of guardians sorted by username, fills it lazily from the local
 * database, mirrors it into GuardianList, and keeps it in step with the server through query,
 * delete and edit requests. Each request is posted through Network with a result handler. On
 * errorCode 0 the handler changes the list, the GuardianList entries and the stored rows, then
 * calls every registered observer; failures reach observers through onError. getGuardians does the
 * first database load, and onLogout empties the list and the observers so the next getGuardians
 * reloads from the database.
 */
package com.velvivex.guardiancare.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.guardiancare.storage.CoreDataGuardian;
import com.velvivex.guardiancare.storage.DatabaseHelper;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.data.GuardianList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guardians
{
  /**
   * Created by the first getInstance call and returned to every caller after that.
   */
  static Guardians sInstance;
  
  private ArrayList<CoreDataGuardian> mGuardians = new ArrayList<CoreDataGuardian>();
  private ArrayList<GuardiansChangeObserver> mObservers = new ArrayList<GuardiansChangeObserver>();
  /**
   * Set once the database rows have been merged in; cleared by onLogout so the next getGuardians
   * reads the database again.
   */
  private boolean mLoadedFromDB = false;
  
  public static Guardians getInstance()
  {
    if(sInstance == null) {
      sInstance = new Guardians();
    }
    return sInstance;
  }
  
  public void onLogout() {
    mGuardians.clear();
    mObservers.clear();
    mLoadedFromDB = false;
  }
  
  /**
   * Observers are kept in a list, so adding one twice makes it get each callback twice, and each
   * removeObserver call drops only one entry.
   */
  public void addObserver(GuardiansChangeObserver observer) {
    mObservers.add(observer);
  }
  
  public void removeObserver(GuardiansChangeObserver observer) {
    mObservers.remove(observer);
  }
  
  public interface GuardiansChangeObserver
  {
    public void onGuardiansChanged(ArrayList<CoreDataGuardian> guardians);
    public void onError(RequestCommand request, int errorCode, JSONObject res);
  }
  
  /**
   * Observers get the live list object, not a copy; once queryGuardians replaces mGuardians, a
   * reference kept from an earlier call no longer sees later changes.
   */
  private void notifyGuardiansChanged() {
    for(GuardiansChangeObserver mo: mObservers) {
      mo.onGuardiansChanged(mGuardians);
    }
  }
  
  private void notifyError(RequestCommand request, int errorCode, JSONObject res) {
    for(GuardiansChangeObserver mo: mObservers) {
      mo.onError(request, errorCode, res);
    }
  }
  
  /**
   * String.compareTo is case-sensitive, so for example "Zed" sorts before "amy".
   */
  private void sort() {
    Collections.sort(mGuardians, new Comparator<CoreDataGuardian>()
        {
      
      @Override
      public int compare(CoreDataGuardian lhs, CoreDataGuardian rhs) {
        return lhs.getUsername().compareTo(rhs.getUsername());
      }
    
        });
  }
  
  /**
   * Exact, case-sensitive match; returns null when no guardian has that username.
   */
  private CoreDataGuardian getGuardian(String guardian) {
    for(CoreDataGuardian g: mGuardians) {
      if(g.getUsername().compareTo(guardian) == 0)
        return g;
    }
    return null;
  }
  
  /**
   * The first call reads every stored row, adds the ones whose username is not already listed, and
   * sorts the list. A database failure is only printed and still marks the load as done, so the
   * load is not retried until onLogout.
   */
  public ArrayList<CoreDataGuardian> getGuardians() {
    if(!mLoadedFromDB) {
      try {
        for(CoreDataGuardian g: DatabaseHelper.getInstance().getRuntimeExceptionDao(CoreDataGuardian.class).queryForAll()) {
          if(getGuardian(g.getUsername()) == null)
            mGuardians.add(g);
          // Runs for every stored row, including rows whose username was already in the list.
          GuardianList.getInstance().addGuardian(g.getUsername(), g.getRelation());
        }
      }
      
      catch(Exception e) {
        e.printStackTrace();
      }
      sort();
      mLoadedFromDB = true;
    }
    return mGuardians;
  }
  
  /**
   * Unlike getGuardian, this matches case-insensitively and returns an empty string rather than
   * null when nobody matches; the call may trigger the first database load.
   */
  public String getGuardianRelationship(String guardian) {
    for(CoreDataGuardian co: getGuardians()) {
      if(co.getUsername().equalsIgnoreCase(guardian))
        return co.getRelation();
    }
    return "";
  }
  
  public void queryGuardians() {
    JSONObject obj = new JSONObject();
    // The request body is an empty object; QueryGuardiansRes handles the reply.
    Network.getInstance().postDataTask(RequestCommand.QUERYGUARDIAN.getCommand(), "kidsrun/service", obj, new QueryGuardiansRes());
  }
  
  /**
   * Replaces the whole list with the server's. Entries already known are reused, so their stored
   * rows are updated rather than duplicated.
   */
  private class QueryGuardiansRes implements OnOpResult
  {
    
    @Override
    public void onOpResult(long taskId, String command, JSONObject res, int errorCode) {
      if(errorCode == 0) {
        // Read before mGuardians is reassigned, so oldguardians keeps the previous list object;
        // the call also makes sure the database load has already happened.
        ArrayList<CoreDataGuardian> oldguardians = getGuardians();
        GuardianList.getInstance().clear();
        mGuardians = new ArrayList<CoreDataGuardian>();
        
        try {
          JSONArray array = res.getJSONArray("guardians");
          for(int i = 0; i < array.length(); i++) {
            JSONObject guardian = array.getJSONObject(i);
            
            String username = guardian.getString("username");
            String relation = guardian.getString("releation");
            
            CoreDataGuardian co = null;
            // find in stored guardians
            for(CoreDataGuardian l: oldguardians) {
              if(l.getUsername().equalsIgnoreCase(username)) {
                co = l;
                co.setRelation(relation);
                // Removing while iterating works only because the break follows at once. Whatever
                // remains in oldguardians after the loop is what the server no longer lists.
                oldguardians.remove(l);
                break;
              }
            }
            
            // new guardian found
            if(co == null)
              co = new CoreDataGuardian(username, relation);
            
            mGuardians.add(co);
            GuardianList.getInstance().addGuardian(username, relation);
          }
          
          // Observers are notified before the database write, so they see the new list even if
          // saving fails.
          notifyGuardiansChanged();
          
          try {
            final RuntimeExceptionDao<CoreDataGuardian, String> dao = DatabaseHelper.getInstance().getRuntimeExceptionDao(CoreDataGuardian.class);
            // All createOrUpdate calls run inside one callBatchTasks batch instead of as separate
            // writes.
            dao.callBatchTasks(new Callable<Void>()
                {
              
              @Override
              public Void call() throws Exception {
                for(CoreDataGuardian l: mGuardians) {
                  dao.createOrUpdate(l);
                }
                return null;
              }
            
                });
            // guardians left over are no longer on the server
            if(!oldguardians.isEmpty())
              dao.delete(oldguardians);
          }
          
          catch(Exception e) {
            e.printStackTrace();
          }
        }
        
        catch(JSONException e) {
          // A malformed reply leaves mGuardians holding only the entries parsed before the error,
          // while GuardianList has already been cleared; observers get onError with errorCode 0
          // here.
          notifyError(RequestCommand.valueOf(command), errorCode, res);
        }
        
        // Runs after observers were notified, and they hold this same list object, so their view
        // is reordered in place.
        sort();
        return;
      }
      notifyError(RequestCommand.valueOf(command), errorCode, res);
    }
    
  }
  
  /**
   * Sends a one-element guardians array holding only the username; local state changes only when
   * DelGuardiansRes sees errorCode 0.
   */
  public void delGuardians(String guardian) {
    JSONObject obj = new JSONObject();
    try {
      JSONObject gui = new JSONObject();
      gui.put("username", guardian);
      
      JSONArray array = new JSONArray();
      array.put(gui);
      obj.put("guardians", array);
    }
    
    catch(JSONException e) {
      e.printStackTrace();
      return;
    }
    Network.getInstance().postDataTask(RequestCommand.DELETEGUARDIAN.getCommand(), "kidsrun/service", obj, new DelGuardiansRes(guardian));
  }
  
  private class DelGuardiansRes implements OnOpResult
  {
    private String mGuardian;
    
    public DelGuardiansRes(String guardian) {
      mGuardian = guardian;
    }
    
    @Override
    public void onOpResult(long taskId, String command, JSONObject res, int errorCode) {
      if(errorCode == 0) {
        
        // Matching is exact and case-sensitive, and only the first match is removed; the break
        // ends the loop before the iterator sees the shortened list.
        for(CoreDataGuardian co: mGuardians) {
          if(!co.getUsername().equals(mGuardian))
            continue;
          else {
            GuardianList.getInstance().delGuardian(co.getUsername());
            mGuardians.remove(co);
            try {
              DatabaseHelper.getInstance().getRuntimeExceptionDao(CoreDataGuardian.class).delete(co);
            }
            
            catch(Exception e) {
              e.printStackTrace();
            }
            break;
          }
        }
        
        notifyGuardiansChanged();
      }
      notifyError(RequestCommand.valueOf(command), errorCode, res);
    }
    
  }
  
  /**
   * Sends the username and the new relation under "releation", the same key that the query reply
   * is read with.
   */
  public void editGuardians(String guardian, String relation) {
    JSONObject obj = new JSONObject();
    try {
      JSONObject gui = new JSONObject();
      gui.put("username", guardian);
      gui.put("releation", relation);
      JSONArray array = new JSONArray();
      array.put(gui);
      obj.put("guardians", array);
    }
    
    catch(JSONException e) {
      e.printStackTrace();
      return;
    }
    Network.getInstance().postDataTask(RequestCommand.EDITGUARDIANRELEATION.getCommand(), "kidsrun/service", obj, new EditGuardiansRes(guardian, relation));
  }
  
  private class EditGuardiansRes implements OnOpResult
  {
    private String mGuardian;
    private String mRelation;
    
    public EditGuardiansRes(String guardian, String relation) {
      mGuardian = guardian;
      mRelation = relation;
    }
    
    @Override
    public void onOpResult(long taskId, String command, JSONObject res, int errorCode) {
      // If no listed guardian has this exact username, the edit is treated as an addition and a
      // new row is created.
      if(errorCode == 0) {
        try {
          final RuntimeExceptionDao<CoreDataGuardian, String> dao = DatabaseHelper.getInstance().getRuntimeExceptionDao(CoreDataGuardian.class);
          
          boolean found = false;
          for(CoreDataGuardian co: mGuardians) {
            if(co.getUsername().equals(mGuardian)) {
              co.setRelation(mRelation);
              found = true;
              GuardianList.getInstance().addGuardian(co.getUsername(), co.getRelation());
              dao.update(co);
              break;
            }
          }
          
          if(!found){
            CoreDataGuardian co = new CoreDataGuardian(mGuardian, mRelation);
            mGuardians.add(co);
            GuardianList.getInstance().addGuardian(co.getUsername(), co.getRelation());
            dao.create(co);
          }
        }
        
        catch(Exception e) {
          e.printStackTrace();
        }
        notifyGuardiansChanged();
      }
      notifyError(RequestCommand.valueOf(command), errorCode, res);
    }
    
  }
}
