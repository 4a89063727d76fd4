/*
 * Keeps a set of status strings for each article in a private SharedPreferences file, keyed by the
 * article ID written as decimal text. addStatus and hasStatus work on the same key, and
 * clearStatus removes that key entirely. Writes use apply(), so they reach the disk asynchronously
 * but are seen by later reads straight away.
 */
package com.velrotor.reader.fragments.helper.article;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

import java.util.HashSet;
import java.util.Set;

public class ArticleStatusHelper {

    public static void clearStatus(int articleId) {
        Application.getAppContext().getSharedPreferences(
                "article_preferences", Context.MODE_PRIVATE).edit().remove(
                articleId+"").apply();
    }

    public static void addStatus(int articleId, String status) {
        if (!hasStatus(articleId, status)) {
            SharedPreferences sp = Application.getAppContext().getSharedPreferences(
                    "article_preferences", Context.MODE_PRIVATE);
            Set<String> tmp = sp.getStringSet(articleId + "", new HashSet<String>());
            // A copy is required because the set returned by getStringSet must not be modified;
            // storing the same instance again may not be saved.
            Set<String> newSet = new HashSet<>(tmp);
            newSet.add(status);
            sp.edit().putStringSet(articleId + "", newSet).apply();
        }
    }

    public static boolean hasStatus(int articleId, String status) {
        return Application.getAppContext().getSharedPreferences(
                "article_preferences", Context.MODE_PRIVATE).getStringSet(articleId+"", new HashSet<String>()).contains(status);
    }

}
