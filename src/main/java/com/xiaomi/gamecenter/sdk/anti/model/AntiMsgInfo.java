/*
 * Parses a JSON message into an AntiMsgInfo of AntiMsgItem values. The message has a title object,
 * a content array and an optional button object, and the content is sorted by each item's order.
 * parse returns null when the title is missing, when the content array is missing or empty, or
 * when the JSON is malformed. The getters return the parsed parts unchanged. Each parse and
 * comparator method first offers the call to PatchDispatcher and uses the dispatcher's result when
 * it reports the call handled.
 */
package com.xiaomi.gamecenter.sdk.anti.model;

import android.util.Log;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiMsgInfo {
    public static Invoker sDispatcher;
    private AntiMsgItem title;
    private AntiMsgItem button;
    private List<AntiMsgItem> content;

    public AntiMsgInfo(AntiMsgItem title, List<AntiMsgItem> content, AntiMsgItem button) {
        this.title = title;
        this.button = button;
        this.content = content;
    }

    public static AntiMsgInfo parse(String jsonString) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{jsonString}, null, sDispatcher, true, 391, new Class[]{String.class}, AntiMsgInfo.class);
        if (dispatchResult.handled) {
            return (AntiMsgInfo) dispatchResult.result;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject titleObj = json.optJSONObject("title");
            JSONObject buttonObj = json.optJSONObject("button");
            JSONArray contentArr = json.optJSONArray("content");
            if (titleObj == null) {
                return null;
            }
            // An empty content array counts as invalid, so any AntiMsgInfo returned by parse has
            // at least one content item.
            if (contentArr == null || contentArr.length() <= 0) {
                return null;
            }
            AntiMsgItem title = new AntiMsgItem(titleObj);
            // button stays null when the object is absent, so callers of getButton must handle
            // null.
            AntiMsgItem button = null;
            if (buttonObj != null) {
                button = new AntiMsgItem(buttonObj);
            }
            int len = contentArr.length();
            List<AntiMsgItem> content = new ArrayList<AntiMsgItem>();
            for (int i = 0; i < len; i++) {
                // getJSONObject throws JSONException if an element is not an object, which makes
                // the whole parse return null.
                content.add(new AntiMsgItem(contentArr.getJSONObject(i)));
            }

            // Sorts by getOrder in ascending order. For example, orders 3, 1, 2 become 1, 2, 3.
            // Collections.sort is stable, so items with equal orders keep their JSON order.
            Collections.sort(content, new Comparator() {
                public static Invoker sDispatcher;

                public int compareItems(AntiMsgItem left, AntiMsgItem right) {
                    DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{left, right}, this, sDispatcher, false, 392, new Class[]{AntiMsgItem.class, AntiMsgItem.class}, Integer.TYPE);
                    if (dispatchResult.handled) {
                        return (Integer) dispatchResult.result;
                    }
                    return left.getOrder() - right.getOrder();
                }

                @Override
                public int compare(Object left, Object right) {
                    DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{left, right}, this, sDispatcher, false, 393, new Class[]{Object.class, Object.class}, Integer.TYPE);
                    if (dispatchResult.handled) {
                        return (Integer) dispatchResult.result;
                    }
                    // The raw Comparator receives Objects, which are cast back to AntiMsgItem, the
                    // only type the list holds.
                    return compareItems((AntiMsgItem) left, (AntiMsgItem) right);
                }
            });

            return new AntiMsgInfo(title, content, button);
        } catch (JSONException e) {
            // Only JSONException is caught and logged here; the method then falls through to
            // return null.
            Logger.error("AntiMsgInfo", Log.getStackTraceString(e));
        }
        return null;
    }

    public AntiMsgItem getTitle() {
        return title;
    }

    public List<AntiMsgItem> getContent() {
        return content;
    }

    public AntiMsgItem getButton() {
        return button;
    }
}
