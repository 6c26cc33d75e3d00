/*
 * Extends the library Options with a shared instance and three guardian requests about options of
 * a BabyEvent type: query, add and delete. Each request builds a JSON body around event.getEvent()
 * and posts it to the same service path. The handler passed along keeps the event and, where
 * given, the option name or id.
 */
package com.velvivex.guardiancare.data;

import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Options extends com.velvivex.itofoolibrary.data.Options {
  /**
   * Creates this subclass if no shared instance exists yet; the cast requires that any instance
   * already stored in sInstance be of this type.
   */
  public static Options getInstance() {
    if(sInstance == null) {
      sInstance = new Options();
    }
    return (Options) sInstance;
  }
  
  @Override
  public void queryOptions(BabyEvent event) {
    // Even a single event type is sent as a one-element "optypeids" array.
    JSONArray array = new JSONArray();
    array.put(event.getEvent());
    JSONObject obj = new JSONObject();
    try {
      obj.put("optypeids", array);
    }
    
    catch(JSONException e) {
      e.printStackTrace();
      return;
    }
    
    Network.getInstance().postDataTask(RequestCommand.GUARDIANQUERYOPTION.getCommand(), "kidsrun/service", obj, new QueryOptionsRes(event));
  }
  
  /**
   * The type id goes in as a plain "optypeid" value, while the option name is wrapped in a
   * one-element "name" array.
   */
  public void addOption(BabyEvent event, String option) {
    JSONArray array = new JSONArray();
    array.put(option);
    JSONObject obj = new JSONObject();
    try {
      obj.put("optypeid", event.getEvent());
      obj.put("name", array);
    }
    
    catch(JSONException e) {
      e.printStackTrace();
      return;
    }
    
    Network.getInstance().postDataTask(RequestCommand.GUARDIANADDOPTION.getCommand(), "kidsrun/service", obj, new AddOptionsRes(event, option));
  }
  
  /**
   * Same body shape as addOption, with the numeric option id wrapped in a one-element "optionid"
   * array.
   */
  public void delOption(BabyEvent event, int id) {
    JSONArray array = new JSONArray();
    array.put(id);
    
    JSONObject obj = new JSONObject();
    try {
      obj.put("optypeid", event.getEvent());
      obj.put("optionid", array);
    }
    
    catch(JSONException e) {
      e.printStackTrace();
      return;
    }
    
    Network.getInstance().postDataTask(RequestCommand.GUARDIANDELOPTION.getCommand(), "kidsrun/service", obj, new DelOptionsRes(event, id));
  }
}
