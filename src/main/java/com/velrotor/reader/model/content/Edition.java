/*
 * Models an edition as a node in a tree: each has a code fixed at construction, string fields
 * filled by setters, an optional parent and a list of child editions appended through addEdition.
 * setDate also keeps a copy of the date stripped of special characters by StringHelper. Sorting
 * through compareTo looks at the name alone, while equals compares label, children, code, date,
 * name, parent, provisional, issue date, subtitle and cover URL, and hashCode mixes only some of
 * those.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.model.KioskSelectable;
import com.velrotor.reader.utilities.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Edition implements KioskSelectable, Serializable {

  private static final String TAG = Edition.class.getSimpleName();

  private String code;
  private String label;
  private String shortDate;
  private String issueDate;
  private String coverUrl;
  private String subtitle;
  private String date;
  private String name;
  private String type;

  private Edition parent;
  private Provisional provisional;

  /**
   * Starts with capacity 1 and grows as children are added; equals compares it with List.equals,
   * which calls equals on each child in order.
   */
  private List<Edition> editions;
  private boolean selected = false;

  public Edition (String code) {
    this.code = code;
    editions = new ArrayList<Edition>(1);
  }

  /**
   * A null date leaves the previous short form in place, so setDate(null) after a real date keeps
   * the old shortDate while date becomes null.
   */
  private void updateShortDate(String date) {
    if (date != null) {
        this.shortDate = StringHelper.removeSpecialCharacters(date);
    }
  }

  public List<Edition> getEditions() {
    return editions;
  }

  public void addEdition(Edition edition) {
    editions.add(edition);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setParent(Edition parent) {
    this.parent = parent;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getCode() {
    return code;
  }

  public void setDate(String date) {
    this.date = date;
    updateShortDate(this.date);
  }

  @Override
  public int compareTo(Object edition) {
    // Uses String natural order on name, which is case-sensitive; it throws NullPointerException
    // when this name or the argument's name is null, and ClassCastException when the argument is
    // not an Edition.
    return this.name.compareTo(((Edition)edition).name);
  }

  public String getLabel() {
    return this.label;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDate() {
    return date;
  }

  public void setIssueDate(String issueDate) {
    this.issueDate = issueDate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Edition edition = (Edition) o;

    if (label != null ? !label.equals(edition.label) : edition.label != null) return false;
    if (editions != null ? !editions.equals(edition.editions) : edition.editions != null)
      return false;
    if (code != null ? !code.equals(edition.code) : edition.code != null) return false;
    if (date != null ? !date.equals(edition.date) : edition.date != null) return false;
    if (name != null ? !name.equals(edition.name) : edition.name != null) return false;
    if (parent != null ? !parent.equals(edition.parent) : edition.parent != null) return false;
    if (provisional != null ? !provisional.equals(edition.provisional) : edition.provisional != null)
      return false;
    if (issueDate != null ? !issueDate.equals(edition.issueDate) : edition.issueDate != null)
      return false;
    if (subtitle != null ? !subtitle.equals(edition.subtitle) : edition.subtitle != null)
        return false;
    if (coverUrl != null ? !coverUrl.equals(edition.coverUrl) : edition.coverUrl != null)
        return false;

    return true;
  }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isAd() {
      // A null type is not an ad, and the match is case-sensitive, so "AD" does not count.
      return "ad".equals(type);
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    @Override
  public int hashCode() {
    // Each step multiplies by 31 and adds the next field's hash, with null fields adding 0, and
    // int overflow wraps. Children, subtitle and cover URL are left out; since they are all part
    // of equals, equal editions still hash alike.
    int result = provisional != null ? provisional.hashCode() : 0;
    result = 31 * result + (code != null ? code.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (label != null ? label.hashCode() : 0);
    result = 31 * result + (date != null ? date.hashCode() : 0);
    result = 31 * result + (parent != null ? parent.hashCode() : 0);
    result = 31 * result + (issueDate != null ? issueDate.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Returns null when no name has been set.
    return name;
  }
}
