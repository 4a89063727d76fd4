/*
 * Loads one template set from its JSON .meta file and decides how well it fits a request. The
 * constructor reads the descriptive strings, the named templates and the evaluator strings.
 * TemplateManifest first filters sets with matches against query parameters and orientation, then
 * ranks the survivors with computeScore over the articles to lay out. getRootTemplate then picks
 * the template named by root_template. The whole set, templates and evaluators included, travels
 * through a Parcel, with writeToParcel and the Parcel constructor keeping the same field order.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSet implements Parcelable {

    private static final String TAG = TemplateSet.class.getSimpleName();

    private String path;
    private String rootTemplate;
    private String name;
    private String type;
    private String variation;
    private String style;
    /**
     * Compared case-insensitively by matches; empty when the meta file has none, so such a set
     * only passes the orientation-free second search in findBestSet.
     */
    private String orientation;
    private String metaData;

    /**
     * Both lists start empty, so a set whose arrays are missing from the JSON still has non-null
     * lists to score and search.
     */
    private ArrayList<Template> templates = new ArrayList<>();
    private ArrayList<TemplateSetEvaluator> evaluators = new ArrayList<>();

    public TemplateSet(String filePath) {
        // Keeps everything before the first ".meta"; for example "sets/news.meta" becomes
        // "sets/news", and a path without ".meta" is kept whole.
        path = filePath.split("\\.meta")[0];

        // loadJson never returns null, so a missing or unreadable file yields an empty object and
        // every string field below falls back to "".
        JSONObject json = loadJson(filePath);
        rootTemplate = json.optString("root_template", "");
        name = json.optString("name", "");
        type = json.optString("type", "");
        variation = json.optString("variation", "");
        style = json.optString("style", "");
        orientation = json.optString("orientation", "");
        metaData = json.optString("meta_data", "");

        // Parse templates
        try {
            // A missing or malformed "template_set" leaves templates empty, so getRootTemplate
            // finds no root template.
            JSONArray array = json.getJSONArray("template_set");
            templates = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each entry must be an object; entries without a non-empty name and relative_path
                // are dropped rather than stored.
                JSONObject jsonObj = (JSONObject) array.get(i);
                String jsonName = jsonObj.optString("name");
                String jsonPath = jsonObj.optString("relative_path");
                if (jsonName != null && jsonName.length() > 0 && jsonPath != null && jsonPath.length() > 0) {
                    templates.add(new Template(jsonName, jsonPath));
                }
            }
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

        // Parse evaluators
        try {
            // A missing "evaluators" array leaves evaluators empty, so the set matches everything;
            // a non-string entry throws ClassCastException, which is not caught.
            JSONArray array = json.getJSONArray("evaluators");
            evaluators = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                String evaluator = (String) array.get(i);
                // Empty strings are skipped; each remaining string is parsed into kind, index,
                // boost and expressions by TemplateSetEvaluator.
                if (evaluator != null && evaluator.length() > 0) {
                    evaluators.add(new TemplateSetEvaluator(evaluator));
                }
            }
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }
    }

    /**
     * Computes how well this set fits the given articles. Returns -1 if a required evaluator fails.
     */
    public float computeScore(List<Article> articles) {
        // The score adds the boost of each satisfied evaluator. A required evaluator that fails
        // returns -1 at once, and findBestSet only keeps scores above its starting 0, so such a
        // set is never picked. Example: "[0](priority>2)" plus "optional any(images.count>0) 2.0",
        // with a first article of priority 3 and no article images, gives 1.0 from the first and
        // nothing from the optional second.
        float score = 0f;

        // 0.5 puts a set without evaluators above zero, so it can be chosen, but below a set that
        // satisfies even one evaluator of boost 1.
        if (evaluators.size() == 0) {
            // Set that has no evaluators matches everything
            return 0.5f;
        }

        // Evaluators run in file order and the first failing required one ends the loop. A kind
        // not handled below adds nothing and never fails.
        for (TemplateSetEvaluator evaluator : evaluators) {
            if ("index".equals(evaluator.getKind())) {
                try {
                    // get the article to evaluate
                    int index = evaluator.getIndex();
                    // An index past the end, such as [3] with three articles, rejects the set even
                    // if the evaluator is optional.
                    if (index < 0 || index >= articles.size()) {
                        return -1f;
                    }
                    Article article = articles.get(index);
                    // Example: [0](priority>2) with boost 1.0 and a first article of priority 3
                    // adds 1.0; priority 2 returns -1 unless the evaluator is optional.
                    if (evaluator.matches(article)) {
                        score += 1f * evaluator.getBoost();
                    } else {
                        if (!evaluator.isOptional()) {
                            return -1f;
                        }
                    }
                } catch (NumberFormatException e) {
                    L.error(TAG, "NumberFormatException on mapper parameter or boost", e);
                    return -1f;
                }
            } else if ("any".equals(evaluator.getKind())) {
                // loop through all and see that at least one evaluates to true
                boolean result = false;
                // With no articles nothing matches, so a required "any" rejects the set.
                for (Article article : articles) {
                    if (evaluator.matches(article)) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    score += 1f * evaluator.getBoost();
                } else {
                    if (!evaluator.isOptional()) {
                        return -1f;
                    }
                }
            } else if ("all".equals(evaluator.getKind())) {
                // loop through all and see that they all evaluate to true
                boolean result = true;
                // With no articles the loop never runs, so "all" stays true and adds its boost.
                for (Article article : articles) {
                    if (!evaluator.matches(article)) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    score += 1f * evaluator.getBoost();
                } else {
                    if (!evaluator.isOptional()) {
                        return -1f;
                    }
                }
            } else if ("atleast".equals(evaluator.getKind()) || "atmost".equals(evaluator.getKind()) || "exactly".equals(evaluator.getKind())) {
                // loop through all and keep a count of matches
                int count = 0;
                // Counts matching articles across the whole list before the kind-specific
                // comparison below.
                for (Article article : articles) {
                    if (evaluator.matches(article)) {
                        count++;
                    }
                }
                try {
                    // index holds the number given before the comma. For example, atleast(2,
                    // images.count>0) over three articles, two of them with images, counts 2 and
                    // passes.
                    if ("exactly".equals(evaluator.getKind())) {
                        // check that match count matches argument
                        if (count == evaluator.getIndex()) {
                            score += 1f * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1f;
                            }
                        }
                    } else if ("atmost".equals(evaluator.getKind())) {
                        // check that match count is less than or equal to the argument
                        if (count <= evaluator.getIndex()) {
                            score += 1f * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1f;
                            }
                        }
                    } else if ("atleast".equals(evaluator.getKind())) {
                        // check that match count is not less than the argument
                        if (count >= evaluator.getIndex()) {
                            score += 1f * evaluator.getBoost();
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1f;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    L.error(TAG, "NumberFormatException on mapper parameter", e);
                    return -1f;
                }
            } else if ("divisor".equals(evaluator.getKind())) {
                // the first article's priority or origin page has to be divisible by this
                int divisor = evaluator.getIndex();
                // An unreadable or zero divisor (index 0) can divide nothing
                if (divisor == 0) {
                    return -1f;
                }
                // Only the first expression is used, and only its variable name; its value and
                // condition play no part here.
                TemplateSetEvaluatorExpression expression = ((evaluator.getExpressions().size() > 0) ? evaluator.getExpressions().get(0) : null);
                // With no expression or no articles the divisor evaluator adds nothing and does
                // not fail.
                if (expression != null && articles.size() > 0) {
                    Article article = articles.get(0);
                    int value = 0;

                    String variable = expression.getVariable();
                    if ("priority".equals(variable)) {
                        value = article.getPriority();
                    } else if ("originPage".equals(variable)) {
                        value = article.getPage();
                    }

                    // A value of 0 or below, including a variable other than priority or
                    // originPage, is skipped without scoring. For example, priority 6 with divisor
                    // 3 adds 0.5; priority 7 subtracts 0.5 if optional and returns -1 otherwise.
                    // The boost is not used for this kind.
                    if (value > 0) {
                        if (value % divisor == 0) {
                            score += 0.5f;
                        } else {
                            if (evaluator.isOptional()) {
                                score = (float) (score - 0.5);
                            } else {
                                return -1f;
                            }
                        }
                    }
                }
            }
        }
        return score;
    }

    /**
     * Returns the .meta file path cut before its extension, as set by the constructor.
     */
    public String getPath() {
        return path;
    }

    /**
     * Reads the file into one buffer sized by available() and parses it as UTF-8 text. An empty
     * file, an I/O error or malformed JSON is logged and gives an empty JSONObject instead of
     * null.
     */
    public JSONObject loadJson(String filePath) {
        JSONObject obj = null;
        try (FileInputStream fis = new FileInputStream(filePath)) {
            if (fis.available() > 0) {
                byte[] buffer = new byte[fis.available()];
                while ((fis.read(buffer)) != -1) {
                }
                obj = new JSONObject(new String(buffer, "UTF8"));
            }
        } catch (FileNotFoundException e) {
            L.error(TAG, "FileNotFoundException: " + e.getMessage(), e);
        } catch (IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

        if (obj == null) {
            return new JSONObject();
        }
        return obj;
    }

    /**
     * A null orientation accepts any set; otherwise the set's orientation must equal it, ignoring
     * case. Only the keys name, type, style and variation are checked, each by exact
     * case-sensitive equality. Other keys are ignored, and an empty map matches every set that
     * passes the orientation test.
     */
    public boolean matches(HashMap<String, String> queryParameters, String orientation) {
        if (orientation == null || (this.orientation != null && this.orientation.equalsIgnoreCase(orientation))) {
            for (String key : queryParameters.keySet()) {
                if ("name".equals(key)) {
                    if (!queryParameters.get(key).equals(this.name)) {
                        return false;
                    }
                } else if ("type".equals(key)) {
                    if (!queryParameters.get(key).equals(this.type)) {
                        return false;
                    }
                } else if ("style".equals(key)) {
                    if (!queryParameters.get(key).equals(this.style)) {
                        return false;
                    }
                } else if ("variation".equals(key)) {
                    if (!queryParameters.get(key).equals(this.variation)) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first template whose name equals root_template, or null when none does, for
     * example when template_set was missing.
     */
    public Template getRootTemplate() {
        Template rootTemplate = null;

        for (Template template : templates) {
            if (this.rootTemplate.equals(template.getName())) {
                rootTemplate = template;
                break;
            }
        }

        return rootTemplate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(rootTemplate);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(variation);
        dest.writeString(style);
        dest.writeString(orientation);
        dest.writeString(metaData);
        dest.writeList(templates);
        dest.writeList(evaluators);
    }

    public static final Creator<TemplateSet> CREATOR = new Creator<TemplateSet>() {
        public TemplateSet createFromParcel(Parcel in) {
            return new TemplateSet(in);
        }

        public TemplateSet[] newArray(int size) {
            return new TemplateSet[size];
        }
    };

    private TemplateSet(Parcel in) {
        path = in.readString();
        rootTemplate = in.readString();
        name = in.readString();
        type = in.readString();
        variation = in.readString();
        style = in.readString();
        orientation = in.readString();
        metaData = in.readString();
        // Reads back the two lists written last by writeToParcel, in the same order.
        templates = in.readArrayList(getClass().getClassLoader());
        evaluators = in.readArrayList(getClass().getClassLoader());
    }

}
