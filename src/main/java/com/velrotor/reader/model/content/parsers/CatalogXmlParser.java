/*
 * Turns a catalog XML stream into one Catalog plus lists of articles, hit zones, sections,
 * categories and enrichments, using the platform's pull parser. parse opens the parser, moves to
 * the root "paper" element and hands it to readPaper, which sends each child to a reader method.
 * Every reader starts on its own start tag and returns with the parser on its matching end tag, so
 * the calling loop can go on with next(). readPaper stores the lists and the Catalog in instance
 * fields and then points each top-level item back at the Catalog. Call parse before any getter,
 * because the getters only return those fields and they stay null until parsed.
 */
package com.velrotor.reader.model.content.parsers;

import android.util.Xml;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Titles;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance holds the result of parsing, and nothing resets the fields. A second parse call
 * replaces only the lists whose wrapper elements appear in the new stream and keeps the others. If
 * parse throws partway, lists finished before the failure stay set, while catalog keeps its
 * earlier value, which is null on a first call.
 */
public class CatalogXmlParser {

  private static final String TAG = CatalogXmlParser.class.getSimpleName();

  /**
   * A null namespace makes require skip the namespace check, so it compares only the event type
   * and the element name.
   */
  private static final String NO_NAMESPACE = null;

  /**
   * Assigned only at the end of readPaper, after every child of the root is read. It is still null
   * while the lists are being filled.
   */
  private Catalog catalog = null;

  /**
   * Each list field is assigned once its wrapper element has been fully read. A stream without
   * that wrapper leaves the field null rather than holding an empty list.
   */
  private List<Article> articles = null;

  private List<HitZone> hitZones = null;

  private List<Section> sections = null;

  private List<Category> categories = null;

  private List<Enrichment> enrichments = null;

  /**
   * Collects "article" children in document order and skips any other child whole. An empty
   * <articles/> returns an empty list, because the first next() already reaches its end tag.
   */
  private List<Article> readArticles(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "articles");
    List<Article> articles = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      // Whitespace between elements arrives as TEXT events. It carries no data here, so only start
      // tags are dispatched, and the loop ends on the end tag of "articles" because each child
      // consumes its own end tag.
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("article")) {
        articles.add(readArticle(parser));
      } else {
        skip(parser);
      }
    }
    return articles;
  }

  /**
   * Builds one Article from the attributes and children of an "article" element. Children may come
   * in any order, and a repeated child overwrites the earlier value. Absent children keep the
   * defaults set here: page 0; priority, z-position and category number -1; strings and lists
   * null. This method is also reached through readSubarticles, so the recursion follows the
   * nesting in the file.
   */
  private Article readArticle(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "article");
    String refid = null;
    int page = 0;
    Titles titles = new Titles();
    String path = null;
    String blurb = null;
    String content = null;
    String externalId = null;
    List<Image> images = null;
    int priority = -1;
    List<Byline> bylines = null;
    List<Article> subarticles = null;
    String articletype = null;
    int z_position = -1;
    String byline = null;
    List<Video> videos = null;
    int categoryNumber = -1;
    String categoryName = null;

    // Attributes must be read now, while the parser still sits on the article start tag. After the
    // first next(), getAttributeValue would refer to a later event.
    path = readPathAttribute(parser);
    z_position = parseZPosition(parser);
    articletype = readTypeAttribute(parser);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("page")) {
        page = readPage(parser);
      } else if (name.equals("refid")) {
        refid = readRefid(parser);
      } else if (name.equals("priority")) {
        priority = readPriority(parser);
      } else if (name.equals("external_id")) {
        externalId = readExternalId(parser);
      } else if (name.equals("titles")) {
        titles = readTitles(parser);
      } else if (name.equals("blurb")) {
        blurb = readBlurb(parser);
      } else if (name.equals("content")) {
        content = readContent(parser);
      } else if (name.equals("images")) {
        images = readImages(parser);
      } else if (name.equals("subarticles")) {
        subarticles = readSubarticles(parser);
      } else if (name.equals("bylines")) {
        bylines = readBylines(parser);
      } else if (name.equals("byline")) {
        byline = readText(parser);
      } else if (name.equals("videos")) {
        videos = readVideos(parser);
      } else if (name.equals("category_number")) {
        categoryNumber = readCategoryNumber(parser);
      } else if (name.equals("category_name")) {
        categoryName = readCategoryName(parser);
      } else {
        skip(parser);
      }
    }
    // titles starts as an empty Titles, so it is never null here even when the article has no
    // titles element. Both the plain byline text and the structured bylines list are passed on.
    return new Article(
            -1,
            null,
            page,
            refid,
            titles.getTitle(),
            path,
            blurb,
            byline,
            content,
            null,
                titles.getSubTitle(),
                titles.getSuperTitle(),
            z_position,
            externalId,
            images,
            priority,
            bylines,
            articletype,
            -1,
            subarticles,
            videos,
            categoryNumber,
            categoryName);
  }

  /**
   * Every leaf reader follows this pattern: require the start tag, take the text, then require the
   * end tag. The last require throws XmlPullParserException if the element held a child element
   * instead of plain text. An empty element yields an empty string, not null.
   */
  private String readBlurb(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "blurb");
    String blurb = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "blurb");
    return blurb;
  }

  /**
   * Reads up to three optional title strings into one Titles. Ones that are missing are never set,
   * and unknown children are skipped.
   */
  private Titles readTitles(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "titles");
    Titles titles = new Titles();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("supertitle")) {
        titles.setSuperTitle(readSupertitle(parser));
      } else if (name.equals("title")) {
        titles.setTitle(readTitle(parser));
      } else if (name.equals("subtitle")) {
        titles.setSubTitle(readSubtitle(parser));
      } else {
        skip(parser);
      }
    }
    return titles;
  }

  private String readSubtitle(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "subtitle");
    String subtitle = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "subtitle");
    return subtitle;
  }

  private String readSupertitle(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "supertitle");
    String supertitle = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "supertitle");
    return supertitle;
  }

  /**
   * An empty bylines element gives an empty list, while a missing one leaves the article's list
   * null.
   */
  private List<Byline> readBylines(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "bylines");
    List<Byline> bylines = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("byline")) {
        bylines.add(readByline(parser));
      } else {
        skip(parser);
      }
    }
    return bylines;
  }

  /**
   * Author and email start as empty strings, so a byline missing either part still yields non-null
   * values. readText is called directly; it leaves the parser on the child's end tag, and the
   * loop's next() steps past it.
   */
  private Byline readByline(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "byline");
    String author = "";
    String email = "";
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("author")) {
        author = readText(parser);
      } else if (name.equals("email")) {
        email = readText(parser);
      } else {
        skip(parser);
      }
    }
    return new Byline(-1, author, email);
  }

  /**
   * Same shape as readArticles, but nested articles can hold their own subarticles. These entries
   * are not in the top-level articles field, so readPaper does not give them the catalog.
   */
  private List<Article> readSubarticles(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "subarticles");
    List<Article> subarticles = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("article")) {
        subarticles.add(readArticle(parser));
      } else {
        skip(parser);
      }
    }
    return subarticles;
  }

  /**
   * Collects "video" children in document order; an empty videos element gives an empty list.
   */
  private List<Video> readVideos(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "videos");
    List<Video> videos = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("video")) {
        videos.add(readVideo(parser));
      } else {
        skip(parser);
      }
    }
    return videos;

  }

  /**
   * Both URLs stay null when their child element is missing, and children other than video_url and
   * poster_url are skipped.
   */
  private Video readVideo(XmlPullParser parser) throws IOException, XmlPullParserException {
    String videoUrl = null;
    String posterUrl = null;
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "video");
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("video_url")) {
        videoUrl = readVideoUrl(parser);
      } else if (name.equals("poster_url")) {
        posterUrl = readPosterUrl(parser);
      } else {
        skip(parser);
      }
    }
    return new Video(-1,videoUrl, posterUrl);
  }

  private String readVideoUrl(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "video_url");
    String videoUrl = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "video_url");
    return videoUrl;
  }

  private String readPosterUrl(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "poster_url");
    String posterUrl = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "poster_url");
    return posterUrl;
  }

  /**
   * Collects "image" children in document order; other children are skipped whole.
   */
  private List<Image> readImages(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "images");
    List<Image> images = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("image")) {
        images.add(readImage(parser));
      } else {
        skip(parser);
      }
    }
    return images;
  }

  /**
   * Width and height come from attributes and default to 0. The plain url is never assigned; the
   * image gets no article here, the Article constructor links it. The cutline text is read only to
   * consume the element, and its value is dropped.
   */
  private Image readImage(XmlPullParser parser) throws IOException, XmlPullParserException {
    String mediumUrl = null;
    String largeUrl = null;
    String caption = null;
    String url = null;
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "image");
    // Width and height are read before the loop, while the image start tag is current, for the
    // same reason as the attributes in readArticle.
    int width = parseWidth(parser);
    int height = parseHeight(parser);
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("medium")) {
        mediumUrl = readMedium(parser);
      } else if (name.equals("large")) {
        largeUrl = readLarge(parser);
      } else if (name.equals("cutline")) {
        readCutline(parser);
      } else if (name.equals("caption")) {
        caption = readCaption(parser);
      } else {
        skip(parser);
      }
    }
    return new Image(null, mediumUrl, largeUrl, caption, width, height);
  }

  private String readCaption(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "caption");
    String caption = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "caption");
    return caption;
  }

  private String readCutline(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "cutline");
    String cutline = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "cutline");
    return cutline;
  }

  private String readLarge(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "large");
    String large = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "large");
    return large;
  }

  private String readMedium(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "medium");
    String medium = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "medium");
    return medium;
  }

  /**
   * A missing, empty or non-numeric width gives 0. A bad value is logged as a warning rather than
   * thrown, so one malformed attribute does not stop the parse. Example: "640" gives 640, and
   * "640px" logs a warning and gives 0.
   */
  private int parseWidth(XmlPullParser parser) {
    String attribute = parser.getAttributeValue(null, "width");
    if (attribute != null && attribute.length() > 0) {
      try {
        return Integer.parseInt(attribute);
      } catch (NumberFormatException e) {
        L.warn(TAG, "Unable to parse width: " + attribute);
      }
    }
    return 0;
  }

  /**
   * Same rules as parseWidth, applied to the height attribute.
   */
  private int parseHeight(XmlPullParser parser) {
    String attribute = parser.getAttributeValue(null, "height");
    if (attribute != null && attribute.length() > 0) {
      try {
        return Integer.parseInt(attribute);
      } catch (NumberFormatException e) {
        L.warn(TAG, "Unable to parse height: " + attribute);
      }
    }
    return 0;
  }

  /**
   * Unlike the size attributes, the fallback here is -1, which matches the default used by
   * readArticle, readEnrichment and readHitZone. Example: "3" gives 3, and an empty or missing
   * attribute gives -1.
   */
  private int parseZPosition(XmlPullParser parser) {
    String attribute = parser.getAttributeValue(null, "z-position");
    if (attribute != null && attribute.length() > 0) {
      try {
        return Integer.parseInt(attribute);
      } catch (NumberFormatException e) {
        L.warn(TAG, "Unable to parse z-position: " + attribute);
      }
    }
    return -1;
  }

  /**
   * Returns null when the element has no type attribute.
   */
  private String readTypeAttribute(XmlPullParser parser) {
    return parser.getAttributeValue(null, "type");
  }

  /**
   * Returns null when the attribute is absent. In readEnrichment and readHitZone, that null
   * replaces their empty-string default.
   */
  private String readPathAttribute(XmlPullParser parser) {
    return parser.getAttributeValue(null, "path");
  }

  private String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "content");
    String content = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "content");
    return content;
  }

  private String readExternalId(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "external_id");
    String external_id = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "external_id");
    return external_id;
  }

  /**
   * A section is a leaf element: its numbers come from attributes and its name from the element
   * text. A section with child elements therefore makes the final require throw. sectionOrder is
   * supplied by readSections.
   */
  private Section readSection(XmlPullParser parser, int sectionOrder) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "section");
    int first = readFirst(parser);
    int last = readLast(parser);
    int width = parseWidth(parser);
    int height = parseHeight(parser);
    String name = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "section");
    return new Section(null, first, last, width, height, name, sectionOrder);
  }

  /**
   * Reads the root element's children in any order, keeping catalog metadata in locals and storing
   * the item lists in the fields. Unknown children are logged at verbose level and skipped whole.
   */
  private void readPaper(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "paper");
    String title = null;
    String published = null;
    String generated = null;
    int pages = 0;
    String customer = null;
    int catalogNumber = 0;
    String folder = null;
    int width = 0;
    int height = 0;
    int bytes = 0;
    int version = 0;
    String type = null;
    String edition = null;

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("title")) {
        // Uses the same reader as article titles; at this level the value is the catalog's title
        // and is logged for debugging.
        title = readTitle(parser);
        L.debug(TAG, "Parsing " + title);
      } else if (name.equals("generated")) {
        generated = readGenerated(parser);
      } else if (name.equals("published")) {
        published = readPublished(parser);
      } else if (name.equals("pages")) {
        pages = readPages(parser);
      } else if (name.equals("customer")) {
        customer = readCustomer(parser);
      } else if (name.equals("catalog")) {
        // The "catalog" child holds a number, so non-numeric text falls back to 0 through readInt.
        catalogNumber = readCatalog(parser);
      } else if (name.equals("folder")) {
        folder = readFolder(parser);
      } else if (name.equals("edition")) {
        edition = readEdition(parser);
      } else if (name.equals("width")) {
        width = readWidth(parser);
      } else if (name.equals("height")) {
        height = readHeight(parser);
      } else if (name.equals("bytes")) {
        bytes = readBytes(parser);
      } else if (name.equals("version")) {
        version = readVersion(parser);
      } else if (name.equals("type")) {
        type = readType(parser);
      } else if (name.equals("articles")) {
        articles = readArticles(parser);
      } else if (name.equals("hitzones")) {
        hitZones = readHitZones(parser);
      }  else if (name.equals("sections")) {
        sections = readSections(parser);
      } else if (name.equals("categories")) {
        categories = readCategories(parser);
      } else if (name.equals("enrichments")) {
        enrichments = readEnrichments(parser);
      } else {
        L.verbose(TAG, "Not parsing XML tag: " + name);
        skip(parser);
      }
    }

    // Built after the loop, so every child of the root has been read no matter where it appeared.
    // The type text is reduced to a boolean by isArchive, and the other literal arguments are
    // passed unchanged.
    catalog = new Catalog(
            -1L,
            customer,
            generated,
            published,
            catalogNumber,
            pages,
            version,
            bytes,
            height,
            width,
            title,
            folder,
            isArchive(type),
            false,
            "",
            AbstractCatalogData.PartialContent.Full.name(),
            edition
    );

        // Back-links are set only once the Catalog exists. Each list is checked for null because
        // its element may be missing, and only the top-level items of each list are visited.
        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                article.setCatalog(catalog);
            }
        }

        if (sections != null && sections.size() > 0) {
            for (Section section : sections) {
                section.setCatalog(catalog);
            }
        }

        if (hitZones != null && hitZones.size() > 0) {
            for (HitZone hitZone : hitZones) {
                hitZone.setCatalog(catalog);
            }
        }

        if (categories != null && categories.size() > 0) {
            for (Category category : categories) {
                category.setCatalog(catalog);
            }
        }

        if (enrichments != null && enrichments.size() > 0) {
            for (Enrichment enrichment : enrichments) {
                enrichment.setCatalog(catalog);
            }
        }

    }

  /**
   * Exact, case-sensitive match: "archive" gives true, while "Archive", "" or null (no type
   * element) give false. Calling equals on the literal handles the null.
   */
  private boolean isArchive(String type) {
    return "archive".equals(type);
  }

  private String readCategoryName(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "category_name");
    String categoryName = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "category_name");
    // Trimming removes surrounding spaces and newlines, e.g. "  Sports\n" becomes "Sports".
    // readText returns either the parser's text or "", so trim has a string to work on.
    return categoryName.trim();
  }

  /**
   * All int leaf readers go through readInt. A non-numeric priority therefore becomes 0, not the
   * -1 that readArticle uses when the element is absent.
   */
  private int readPriority(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "priority");
    int priority = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "priority");
    return priority;
  }

  private String readRefid(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "refid");
    String refid = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "refid");
    return refid;
  }

  private int readPage(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "page");
    int page = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "page");
    return page;
  }

  private int readCategoryNumber(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "category_number");
    int number = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "category_number");
    return number;
  }

  /**
   * Advances one event. If it is text, that text is returned and nextTag moves to the next tag,
   * normally the element's end tag. Otherwise, as with <x></x> or <x/>, the parser already sits on
   * the end tag and "" is returned. Either way, the caller's require END_TAG then checks the
   * position.
   */
  private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      parser.nextTag();
    }
    return result;
  }

  /**
   * Moves through the element the same way as readText, but parses the text with Integer.parseInt.
   * "42" gives 42, while " 42 " or "4.2" are logged as errors and give 0, as does an empty
   * element. The parse failure is not rethrown.
   */
  private int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
    int result = 0;
    if (parser.next() == XmlPullParser.TEXT) {
      final String text = parser.getText();
      try {
        result = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        L.error(TAG, "Unable to parse " + text + " as an int", e);
      }
      parser.nextTag();
    }
    return result;
  }

  /**
   * Consumes a whole element, including everything nested in it, and stops on its matching end tag
   * so the caller's loop continues with the next sibling. It must be called on a start tag and
   * throws IllegalStateException otherwise.
   */
  private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    // depth counts open elements. For <a><b/></a>: a starts at 1, b's start makes 2, b's end makes
    // 1, a's end makes 0 and the loop stops. Text events leave depth unchanged.
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }

  /**
   * Each "enrichment" child goes through readEnrichment, and other children are skipped.
   */
  private List<Enrichment> readEnrichments(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "enrichments");
    List<Enrichment> enrichments = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("enrichment")) {
        enrichments.add(readEnrichment(parser));
      } else {
        skip(parser);
      }
    }
    return enrichments;
  }


  /**
   * Path and z-position come from attributes, while page and url come from children. A missing
   * page stays 0 and a missing url stays null. The final require confirms the loop stopped on the
   * enrichment's own end tag.
   */
  private Enrichment readEnrichment(XmlPullParser parser) throws IOException, XmlPullParserException {
    int page = 0;
    String path = "";
    String url = null;
    int z_position = -1;
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "enrichment");
    path = readPathAttribute(parser);
    z_position = parseZPosition(parser);
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("page")) {
        page = readPage(parser);
      } else if (name.equals("url")) {
        url = readUrl(parser);
      } else {
        skip(parser);
      }
    }
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "enrichment");
    return new Enrichment(null, null, path, page, url, z_position);
  }

  private String readUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "url");
    String url = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "url");
    return url;
  }

  /**
   * Each "category" child goes through readCategory. An empty categories element gives an empty
   * list.
   */
  private List<Category> readCategories(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "categories");
    List<Category> categories = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("category")) {
        categories.add(readCategory(parser));
      } else {
        skip(parser);
      }
    }
    return categories;
  }

  /**
   * A category is a leaf like a section: first, last, number and colors are attributes, and the
   * name is the text content. number defaults to 0 and colors to null when absent.
   */
  private Category readCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "category");
    int first = readFirst(parser);
    int last = readLast(parser);
    int number = parseNumberAttribute(parser);
    String colors = readColorsAttribute(parser);
    String name = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "category");
    return new Category(null, first, last, name, colors, number);
  }

  private String readColorsAttribute(XmlPullParser parser) {
    return parser.getAttributeValue(null, "colors");
  }

  private int parseNumberAttribute(XmlPullParser parser) {
    String attribute = parser.getAttributeValue(null, "number");
    if (attribute != null && attribute.length() > 0) {
      try {
        return Integer.parseInt(attribute);
      } catch (NumberFormatException e) {
        L.warn(TAG, "Unable to parse number: " + attribute);
      }
    }
    return 0;
  }

  /**
   * Each "hitzone" child goes through readHitZone, and other children are skipped.
   */
  private List<HitZone> readHitZones(XmlPullParser parser)
          throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "hitzones");
    List<HitZone> hitZones = new ArrayList<>();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("hitzone")) {
        hitZones.add(readHitZone(parser));
      } else {
        skip(parser);
      }
    }
    return hitZones;
  }

  /**
   * Path and z-position come from the hitzone's attributes, while page and refid come from child
   * elements. A missing refid stays null.
   */
  private HitZone readHitZone(XmlPullParser parser) throws IOException, XmlPullParserException {
    int page = 0;
    String path = "";
    int z_position = -1;
    String refid = null;
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "hitzone");
    path = readPathAttribute(parser);
    z_position = parseZPosition(parser);
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("page")) {
        page = readPage(parser);
      } else if (name.equals("refid")) {
        refid = readRefid(parser);
      } else {
        skip(parser);
      }
    }
    return new HitZone(null, refid, path, page, z_position);
  }

  private List<Section> readSections(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "sections");
    List<Section> sections = new ArrayList<>();
    // The counter advances only for section children and starts at 1. Three sections with an
    // unknown element between them get 1, 2 and 3.
    int sectionOrder = 1;
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals("section")) {
        sections.add(readSection(parser, sectionOrder));
        sectionOrder++;
      } else {
        skip(parser);
      }
    }
    return sections;
  }

  /**
   * A missing, empty or non-numeric last attribute gives 0; non-numeric text also logs a warning.
   */
  private int readLast(XmlPullParser parser) {
    String attribute = parser.getAttributeValue(null, "last");
    if (attribute != null && attribute.length() > 0) {
      try {
        return Integer.parseInt(attribute);
      } catch (NumberFormatException e) {
        L.warn(TAG, "Unable to parse width: " + attribute);
      }
    }
    return 0;
  }

  /**
   * Same rules as readLast, applied to the first attribute.
   */
  private int readFirst(XmlPullParser parser) {
    String attribute = parser.getAttributeValue(null, "first");
    if (attribute != null && attribute.length() > 0) {
      try {
        return Integer.parseInt(attribute);
      } catch (NumberFormatException e) {
        L.warn(TAG, "Unable to parse width: " + attribute);
      }
    }
    return 0;
  }

  /**
   * The result feeds isArchive in readPaper, which compares it exactly, without trimming.
   */
  private String readType(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "type");
    String type = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "type");
    return type;
  }

  private int readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "version");
    int version = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "version");
    return version;
  }

  private int readBytes(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "bytes");
    int bytes = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "bytes");
    return bytes;
  }

  private int readHeight(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "height");
    int height = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "height");
    return height;
  }

  private int readWidth(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "width");
    int width = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "width");
    return width;
  }

  private String readEdition(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "edition");
    String edition = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "edition");
    return edition;
  }

  private String readFolder(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "folder");
    String folder = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "folder");
    return folder;
  }

  private int readCatalog(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "catalog");
    int catalogNumber = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "catalog");
    return catalogNumber;
  }

  private String readCustomer(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "customer");
    String customer = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "customer");
    return customer;
  }

  private int readPages(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "pages");
    int pages = readInt(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "pages");
    return pages;
  }

  private String readPublished(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "published");
    String published = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "published");
    return published;
  }

  private String readGenerated(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "generated");
    String generated = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "generated");
    return generated;
  }

  private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "title");
    String title = readText(parser);
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "title");
    return title;
  }

  /**
   * @return the catalog
   */
  public Catalog getCatalog() {
    return catalog;
  }

  /**
   * Entry point for a parse. The stream is consumed and closed whether parsing succeeds or throws,
   * so it cannot be reused afterward. Parse and I/O errors propagate to the caller.
   */
  public void parse(InputStream stream) throws IOException, XmlPullParserException {

    try {
      XmlPullParser parser = Xml.newPullParser();
      // With namespace processing off, prefixed names stay as written, and the null-namespace
      // checks in require compare names only.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser determine the encoding from the stream itself.
      parser.setInput(stream, null);
      // Skips the prolog and leading whitespace to the first start tag. readPaper then requires
      // that tag to be "paper" and throws XmlPullParserException otherwise.
      parser.nextTag();
      readPaper(parser);
    } finally {
      Utils.closeQuietly(stream);
    }

  }

  /**
   * @return the articles
   */
  public List<Article> getArticles() {
    // Null until parse has read an articles element; nested subarticles are reachable only through
    // their parent articles.
    return articles;
  }

  /**
   * @return the sections
   */
  public List<Section> getSections() {
    return sections;
  }

  /**
   * @return the categories
   */
  public List<Category> getCategories() {
    return categories;
  }

  /**
   * @return the enrichments
   */
  public List<Enrichment> getEnrichments() {
    return enrichments;
  }

  /**
   * @return the Hitzones
   */
  public List<HitZone> getHitZones() {
    return hitZones;
  }

}
