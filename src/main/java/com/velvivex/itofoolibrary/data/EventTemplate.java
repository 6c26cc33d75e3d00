/*
 * Singleton cache of event templates fetched from the gateway. startQuery queues names and fetches
 * them one at a time. Each response is stored as Success, delegates are notified, the queue head
 * is popped and the next fetch starts. queryCommunityTemplates replaces the list of a community's
 * template names and stores each returned template through the same store-and-notify path. The
 * getters read only Success entries and parse the stored JSON on every call. onLogout clears all
 * state, including delegates.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velvivex.itofoolibrary.network.Network;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventTemplate {
    private static final String TAG = "EventTemplate";

    /**
     * Path prefix placed after the SSL gateway domain.
     */
    private static final String Protocol_Service = "/kidsrun";
    private static final String Protocol_Template_Url = "/eventtemplate/{templname}/";
    private static final String Protocol_Community_Url = "/eventtemplate/{community}/";

    public interface ITemplateDelegate {
        void onTemplateChanged(String name);
    }

    public enum Status {
        Init,
        Querying,
        Success,
    }

    /**
     * Cache entry for one template name. onTemplateResponse creates it and marks it Success with
     * the response string.
     */
    public static class TemplateStatus {
        public Status status = Status.Init;
        public String template = null;

        TemplateStatus() { }
    }

    /**
     * Name to cache entry. An entry exists only after a template response or a community response
     * has arrived for that name.
     */
    private final HashMap<String, TemplateStatus> mMapTemplateStatus = new HashMap<>();
    /**
     * FIFO of names awaiting a fetch. The head is the request in flight, and each response removes
     * it before the next fetch starts.
     */
    private final ArrayList<String> mQueryingTemplates = new ArrayList<>();
    private final ArrayList<ITemplateDelegate> mDelegates = new ArrayList<>();
    private final ArrayList<String> mCommunityTemplates = new ArrayList<>();

    /**
     * Created eagerly when the class loads. Response callbacks reach the state through it.
     */
    public static final EventTemplate sInstance = new EventTemplate();
    private EventTemplate() {}

    public void checkLoadDb() {
    }

    /**
     * Returns null unless a template has been stored for name.
     */
    public String getTemplateByName(String name) {
        TemplateStatus status = mMapTemplateStatus.get(name);
        if (status != null && status.status == Status.Success) {
            return status.template;
        } else {
            return null;
        }
    }

    /**
     * Builds a new JSONObject from the cached string on every call, and returns null when nothing
     * is cached or the string is empty.
     */
    public JSONObject getTemplateDefineByName(String name) {
        String template = getTemplateByName(name);
        if (!TextUtils.isEmpty(template)) {
            return Network.parseJSONObject(template);
        } else {
            return null;
        }
    }

    /**
     * The has check makes a missing "body" return null rather than optString's "".
     */
    public String getTemplateBodyByName(String name) {
        JSONObject templateObject = getTemplateDefineByName(name);
        if (templateObject != null && templateObject.has("body")) {
            return templateObject.optString("body");
        } else {
            return null;
        }
    }

    /**
     * Same as getTemplateBodyByName, but reads "eventname".
     */
    public String getEventNameByName(String name) {
        JSONObject templateObject = getTemplateDefineByName(name);
        if (templateObject != null && templateObject.has("eventname")) {
            return templateObject.optString("eventname");
        } else {
            return null;
        }
    }

    /**
     * Names already queued are ignored. A fetch starts only when the queue goes from empty to one
     * name; otherwise the running chain reaches it. For example, after startQuery("a") fires,
     * startQuery("b") only queues, and "a"'s response pops it and fetches "b".
     */
    public void startQuery(String name) {
        if (!mQueryingTemplates.contains(name)) {
            mQueryingTemplates.add(name);

            if (mQueryingTemplates.size() == 1) {
                startQuery();
            }
        }
    }

    private void startQuery() {
        if (mQueryingTemplates.isEmpty()) {
            return;
        } else {
            queryTemplate(mQueryingTemplates.get(0));
        }
    }

    /**
     * Builds the same template URL with content=true appended by formatRequestUrlParameters, and
     * returns it without sending a request.
     */
    public static String formatTemplateUrl(String templateName) {
        String url = Network.getInstance().getDomainSSLGateway() + Protocol_Service + Protocol_Template_Url.replace("{templname}", templateName);
        ArrayList params = new ArrayList<>();
        params.add(new Pair<>("content", Boolean.TRUE));
        return Network.formatRequestUrlParameters(url, params);
    }

    /**
     * Requests with content=false and returns Network's method id, which startQuery ignores.
     */
    private static long queryTemplate(final String template_name) {
        String url = Network.getInstance().getDomainSSLGateway() + Protocol_Service + Protocol_Template_Url.replace("{templname}", template_name);
        ArrayList params = new ArrayList<>();
        params.add(new Pair<>("content", Boolean.FALSE));
        return Network.getInstance().jsonMethodGet(url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long methodId, String result, int rawCode) {
                // A failed fetch stores nothing but still advances the queue, so that name is
                // dropped, not retried.
                if (rawCode == 0) {
                    sInstance.onTemplateResponse(template_name, result);
                }

                // Expects the head of the queue to be the name just answered. When onLogout has
                // cleared the queue mid-request, the head is empty or a newer request already in
                // flight, so the queue is left untouched and the chain is not restarted here.
                if (sInstance.mQueryingTemplates.isEmpty()
                        || !template_name.equalsIgnoreCase(sInstance.mQueryingTemplates.get(0))) {
                    Log.e(TAG, "queryTemplate usage exception, please check again!!");
                    return;
                }
                // Pop before starting the next fetch, so the next head is the name requested.
                sInstance.mQueryingTemplates.remove(0);

                sInstance.startQuery();
            }
        });
    }

    /**
     * Reuses an existing entry or creates one, overwrites its template, and notifies delegates
     * even when the text is unchanged.
     */
    private void onTemplateResponse(String name, String template) {
        TemplateStatus status = mMapTemplateStatus.get(name);
        if (status == null) {
            status = new TemplateStatus();
            mMapTemplateStatus.put(name, status);
        }

        status.status = Status.Success;
        status.template = template;

        notifyTemplateChanged(name);
    }

    public void addDelegate(ITemplateDelegate delegate) {
        mDelegates.add(delegate);
    }

    public void delDelegate(ITemplateDelegate delegate) {
        mDelegates.remove(delegate);
    }

    private void notifyTemplateChanged(String templateName) {
        // Iterates over a copy, so a delegate can add or remove delegates inside its callback
        // without a ConcurrentModificationException.
        ArrayList<ITemplateDelegate> delegates = new ArrayList<>(mDelegates);
        for (ITemplateDelegate delegate : delegates) {
            delegate.onTemplateChanged(templateName);
        }
    }

    /**
     * Delegates are cleared too, so listeners must register again after logout.
     */
    public void onLogout() {
        mMapTemplateStatus.clear();
        mQueryingTemplates.clear();
        mDelegates.clear();
        mCommunityTemplates.clear();
    }

    /**
     * Returns a copy; changes to it do not reach the cache.
     */
    public final ArrayList<String> getCommunityTemplates() {
        return new ArrayList<>(mCommunityTemplates);
    }

    /**
     * Success replaces the name list, and 404 empties it. Any other code keeps the previous list.
     */
    public static void queryCommunityTemplates(int communityId) {
        String url = Network.getInstance().getDomainSSLGateway() + Protocol_Service
                + Protocol_Community_Url.replace("{community}", String.valueOf(communityId));
        Network.getInstance().jsonMethodGet(url, null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long methodId, String result, int rawCode) {
                if (rawCode == 0) {
                    sInstance.onCommunityResponse(result);
                } else if (rawCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    sInstance.mCommunityTemplates.clear();
                }
            }
        });
    }

    /**
     * The list is cleared before parsing, so an unparseable result leaves it empty. Each template
     * object is re-encoded and stored under its "templname", so getTemplateByName works without a
     * separate fetch. A missing name is stored as "".
     */
    private void onCommunityResponse(String result) {
        mCommunityTemplates.clear();
        JSONObject communityObject = Network.parseJSONObject(result);
        if (communityObject != null) {
            if (communityObject.has("templates")) {
                JSONArray jsonTemplates = communityObject.optJSONArray("templates");
                if (jsonTemplates != null && jsonTemplates.length() > 0) {
                    for (int i = 0; i < jsonTemplates.length(); i++) {
                        JSONObject jsonTemplate = jsonTemplates.optJSONObject(i);
                        if (jsonTemplate != null) {
                            String templateName = jsonTemplate.optString("templname");
                            mCommunityTemplates.add(templateName);
                            onTemplateResponse(templateName, Network.encodeJSONObject(jsonTemplate));
                        }
                    }
                }
            }
        }
    }
}
