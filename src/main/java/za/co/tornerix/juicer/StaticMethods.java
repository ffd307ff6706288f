/*
 * Shared constants and static helpers for a point-of-sale app. They cover money and date text,
 * slip line layout, form posts over HTTP, file and Jackson JSON storage, stock-log processing,
 * code generation, permission prompts and screen launching. The stock helpers work on LogEntry
 * lists whose tags carry a number in parentheses: purgeLogs builds a deduplicated list headed by a
 * creation entry, the syncLogQuantities overloads run a stock total down a list, and the getStats
 * overloads total tag amounts after a cutoff time. Most helpers print failures and return an
 * empty, null or nonzero result instead of throwing. The configuration fields are public, static
 * and not final, so a change made by any caller is seen by every other caller.
 */
package za.co.tornerix.juicer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Every member is static apart from the two geocoder methods, which need an instance to be called.
 */
public class StaticMethods
{
    public static String copyright = "Copyright 2019 Sample Holdings All Rights Reserved";
    public static String serverUrl = "http://backend.example:4806";
    /**
     * launchActivityUrl appends page paths such as 'pos' straight after hostUrl, so it has to keep
     * its trailing slash for the path to form a separate segment.
     */
    public static String hostUrl = "https://portal.example/";
    public static String eTillUrl = "https://shopfront.example/";
    /**
     * Starts with a semicolon, one of the separators the getStats overloads split tag lists on, so
     * its entries read as ';'-separated tags.
     */
    public static String globalTags = ";South Africa;Mobile";
    /**
     * Durations in milliseconds. DAY, WEEK, HOUR and MINUTE are computed in int arithmetic and
     * then widened; they fit because a week is 604,800,000 ms, under the int limit of about 2.147
     * billion. MONTH and YEAR start with 1000L because 30 days is 2,592,000,000 ms, which would
     * overflow int.
     */
    public static long DAY = 1000 * 60 *60 *24;
    public static long WEEK = 1000 * 60 *60 *24 *7;
    public static long MONTH = 1000L * 60 *60 *24 *30;
    public static long MONTH_31 = 1000L * 60 *60 *24 *31;
    public static long YEAR = 1000L *60 *60 * 24 *365;
    public static long HOUR = 1000 * 60 * 60;
    public static long MINUTE = 1000 * 60;
    /**
     * With 1234.5, formatDecimal gives 1,234.50, formatZar gives 1,234.50 ZAR and formatRand gives
     * R 1,234.50. formatInt drops the decimals using DecimalFormat's default half-even rounding,
     * so 1234.5 becomes 1234. Symbols come from the default locale that applies when the class
     * loads.
     */
    public static DecimalFormat formatDecimal = new DecimalFormat("#,##0.00");
    public static DecimalFormat formatInt = new DecimalFormat("0");
    public static DecimalFormat formatZar = new DecimalFormat("#,##0.00' ZAR'");
    public static DecimalFormat formatRand = new DecimalFormat("'R '#,##0.00");
    public static String currentVersion = "1.32";
    public static String devContact = "+27 10 555 0100";
    /**
     * Starts with the same 909 prefix that generateFinalBarcode puts on codes for items that are
     * not weighed.
     */
    public static String gratuityCode = "909000000";
    /**
     * scanEventVision reads this each time it builds its intent, so a change affects only scans
     * started afterwards.
     */
    public static boolean autoFocusEnabled = true;

    /**
     * Line widths in characters for slip text, of the kind toSlipString and truncateString take as
     * their width argument.
     */
    public static final int SLIP_WIDTH = 50;
    public static final int PRINT_SLIP_WIDTH = 32;

    /**
     * Request codes for startActivityForResult. launchActivityUrl and launchActivityCompat also
     * switch on these values to pick the page or class, so the codes they share must stay
     * distinct.
     */
    public static final int POS_ACT = 2;
    public static final int TELL_ACT = 4;
    public static final int EDIT_PRO_ACT = 3;
    public static final int IMPRT_CHSR = 8;
    public static final int MAIN_ACT = 9;
    public static final int SCRATCH_ACT = 7;
    public static final int ANALYSIS_ACT = 6;

    /**
     * Both scanEvent paths start their scanner with this one code, so onActivityResult sees the
     * same code whichever scanner ran.
     */
    public static final int SCAN_ACT = 49374;
    public static final int WHTAPP_ACT = 49365;

    public static final int EXPORT_ACT = 5;

    public static final int PHOTO_REQUEST_CODE = 10;
    public static final int CAPTURE_IMAGE = 11;

    public static final int LEMMON_ACT = 12;
    public static final int REPMAN_ACT = 13;

    public static final int LEVEL_ADMIN = -1;
    public static final int LEVEL_OWNER = 0;
    public static final int LEVEL_SUPER = 1;
    public static final int LEVEL_TELLER = 2;

    /**
     * Request codes meant for requestPermission; the system hands them back in
     * onRequestPermissionsResult, where they tell the requests apart.
     */
    public static final int REQUEST_WRITE_STORAGE = 100;
    public static final int REQUEST_READ_STORAGE = 101;
    public static final int REQUEST_INTERNET = 102;
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 103;
    public static final int REQUEST_ACCESS_FINE_LOCATION = 104;
    public static final int REQUEST_CAMERA = 105;
    public static final int REQUEST_ALL = 110;
    public static final int REQUEST_ALL_RELEVANT_PERMISSIONS = 110;

    public static final int MAX_DEVICES = 50;
    /**
     * These two also act as launch codes in launchActivityUrl and launchActivityCompat, next to
     * the activity codes above.
     */
    public static final int COMP_INFO = 1;
    public static final int USER_INFO = 0;

    public static final String[] CITIES = {
            "Cape Town",
            "Johannesburg",
            "Durban",
            "Port Elizabeth",
            "Polokwane",
            "Vereeniging",
            "Pretoria",
            "Vereeniging",
            "Nelspruit",
            "East London",
            "Bloemfontein",
            "Queenstown",
            "Pietermaritzburg",
            "Mthatha"
    };


    /**
     * Joins the strings in list order with no separator. A null list gives null and an empty list
     * gives an empty string. A null element throws NullPointerException in the length pass. Adding
     * up the lengths first sizes the builder once, so appending never has to grow it: for "ab" and
     * "cde" the capacity is 5 and the result is "abcde".
     */
    public static String concatenateStrings(List<String> strings)
    {
        if (strings == null)
        {
            return null;
        }

        if (strings.size() == 0)
        {
            return "";
        }

        int length = 0;
        for (String string : strings)
        {
            length += string.length();
        }

        StringBuilder result = new StringBuilder(length);
        for (String string : strings)
        {
            result.append(string);
        }

        return result.toString();
    }


    /**
     * Splits fields into separate bodies at each '&&' and posts every non-empty body to url as its
     * own request. Every response line and error marker goes into one concatenated string. An
     * error does not stop the loop: a bad URL adds "ErrorU:" plus the exception, a
     * FileNotFoundException (HttpURLConnection raises one for not-found responses) adds "ErrorF",
     * and any other IO failure adds "ErrorCIO:" plus the exception.
     */
    public static String sendPost(String url, String fields)
    {
        List<String> stringsOut = new ArrayList<String>();
        BufferedReader reader = null;
        OutputStreamWriter wr = null;

        // A run of three or more ampersands collapses to exactly two, so it still marks just one
        // split: 'a=1&&&&b=2' becomes 'a=1&&b=2' and then the two bodies 'a=1' and 'b=2'. A single
        // '&' is untouched and stays inside a body as an ordinary form separator.
        String postWithoutDupAmps = fields.replaceAll("&&&+", "&&");
        Pattern pattrn = Pattern.compile("&&");
        String[] posts = pattrn.split(postWithoutDupAmps);
        String fin = posts[posts.length - 1];
        posts[posts.length - 1] = fin.replace("&&","&");

        for (String post : posts)
        {
            // Empty pieces, such as the one in front of a leading '&&', are skipped without
            // sending a request.
            if (!post.contentEquals("") && !post.isEmpty())
            {
                try
                {
                    // Create a URL for the desired page
                    URL postUrl = new URL(url);

                    // Send the post
                    HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
                    // Only connecting has a limit, 10,000 ms; no read timeout is set, so reading
                    // the response waits as long as the server takes.
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The writer is closed before the input stream is opened, so the whole body
                    // has gone out before the response is read.
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(post);
                    wr.flush();
                    wr.close();

                    // Get the response
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringsOut.add(line);
                    }
                    // Setting reader to null stops the finally block from closing it a second
                    // time.
                    reader.close(); reader = null;
                }
                catch (MalformedURLException mu)
                {
                    Log.d("myLogs", "Send POST: Malformed URL Exception: " + url);

                    mu.printStackTrace();
                    stringsOut.add("ErrorU:" + mu);
                }
                catch (FileNotFoundException f)
                {
                    f.printStackTrace();
                    stringsOut.add("ErrorF");
                }
                catch (IOException e)
                {
                    stringsOut.add("ErrorCIO:" + e);
                }
                finally
                {
                    try
                    {
                        if (reader != null)
                            reader.close();
                    }
                    catch (NullPointerException n)
                    {
                        n.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // On success wr was already closed above, and a second close of the writer has
                    // no effect; this close matters only when writing failed part way.
                    try
                    {
                        if (wr != null)
                            wr.close();
                    }
                    catch (NullPointerException n)
                    {
                        n.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Returns an empty string when every piece was skipped, because the list is then empty.
        return concatenateStrings(stringsOut);
    }

    /**
     * Fills the gap between text and code with dots so the line reaches width characters: with
     * width 10, 'Tea' and 'R5' give 'Tea.....R5' (3 + 5 + 2). When text and code already reach
     * width, the loop adds no dots and nothing is cut, so the line can be longer than width.
     */
    public static String toSlipString(String noIndentStr, String barcode, int width)
    {
        String output;
        StringBuilder fillBuilder = new StringBuilder();
        for (int index = noIndentStr.length(); index < width - barcode.length(); index++)
        {
            fillBuilder.append(".");
        }
        output = noIndentStr + fillBuilder.toString() + barcode;
        return output;
    }

    /**
     * Builds a new list with a creation entry at its head, followed by each non-null entry of logs
     * once. It then makes sure the head is dated no later than the earliest entry it kept. The
     * entries are the caller's own objects: purgeTags tidies them in place, and the same
     * references go into the new list.
     */
    public static List<LogEntry> purgeLogs(List<LogEntry> logs)
    {
        // date starts at the current time and moves down to the earliest timestamp among entries
        // added in the second pass; the head is compared with it at the end.
        long date = new Date().getTime();
        int size = logs.size();
        List<LogEntry> newList = new ArrayList<>();

        if (size > 0)
        {
            boolean createdInList = false;
            // The first entry whose 'Created;sync' tag is found (containsTag above -1) becomes the
            // head, and break makes sure only that one is taken.
            for (LogEntry logEntry : logs)
            {
                if (logEntry != null)
                {
                    if (logEntry.containsTag("Created;sync") > -1)
                    {
                        newList.add(logEntry);
                        createdInList = true;
                        break;
                    }
                }
            }
            // If no such entry exists, a new 'Created' entry becomes the head. When the first log
            // is not null, the head is dated 1000 ms before it; otherwise it keeps the timestamp
            // the constructor gave it.
            if (!createdInList)
            {
                LogEntry logEntry = new LogEntry("Created",0,0,0);
                if (logs.get(0) != null)
                {
                    logEntry.setTimestamp(new Date(logs.get(0).getTimestamp().getTime() - 1000));
                }
                newList.add(logEntry);
            }

            // Each entry is compared with everything kept so far, the head included, and is added
            // only if isEqualTo matches none of them. Duplicates therefore keep the position of
            // their first occurrence.
            for (LogEntry logEntry : logs)
            {
                if (logEntry != null && logEntry.containsTag("created,sync") < 0)
                {
                    // Tags are tidied first, so an entry matches its already tidied twin
                    logEntry.purgeTags();
                    boolean exists = false;
                    for (LogEntry oldEntry : newList)
                    {
                        if (logEntry.isEqualTo(oldEntry))
                        {
                            exists = true;
                        }
                    }
                    if (!exists)
                    {
                        newList.add(logEntry);
                        // Only entries that are actually added can lower date; skipped duplicates
                        // leave it alone.
                        long newDate = logEntry.getTimestamp().getTime();
                        if (newDate < date)
                        {
                            date = newDate;
                        }
                    }
                }
            }
        }
        else
        {
            // An empty input still returns a one-element list holding a new 'Created' entry.
            newList.add(new LogEntry("Created",0,0,0));
        }
        // A head dated after the earliest kept entry moves to one minute before it, and its stock
        // is reset to 0. For example, a head at 10:05 with the earliest kept entry at 10:00
        // becomes 09:59 with stock 0. When nothing was kept, date is still the current time, so a
        // head dated in the future moves to one minute before now.
        LogEntry temp = newList.get(0);
        if (temp.getTimestamp().getTime() > date)
        {
            temp.setTimestamp(new Date(date - MINUTE));
            temp.setStock(0);
            newList.set(0,temp);
        }
        return newList;
    }

    /**
     * Splits tagsAsCsv on ';', ':' or ',' and returns one total per tag, in the same order. Each
     * total adds up matching tags on entries dated at or after dateGetTransactionsFrom. A tag's
     * amount is the text after its first '(' up to, but not including, its last character, so
     * 'sale(12.5)' adds 12.5. A tag that does not parse, such as 'milk', adds 1 instead.
     */
    public static List<Double> getStats(List<LogEntry> logs, long dateGetTransactionsFrom, String tagsAsCsv, boolean average)
    {
        Double result = 0.0;
        List<Double> tagQuantities = new ArrayList<>();
        String[] tags = tagsAsCsv.split("[;:,]");
        long now = new Date().getTime();
        int startingPoint = 0;
        for (String tag : tags)
        {
            result = 0.0;
            // Entries before the cutoff are skipped, and startingPoint keeps the last skipped
            // index so later tags begin there rather than at 0. The counts therefore agree across
            // tags only when logs are ordered oldest first.
            for (int index = startingPoint; index < logs.size(); index++)
            {
                LogEntry log = logs.get(index);
                if (log.getTimestamp().getTime() < dateGetTransactionsFrom)
                {
                    startingPoint = index;
                    continue;
                }
                for (Integer tagIndex : log.containsTags(tag))
                {
                    if (tagIndex > -1)
                    {
                        String longTag = log.getTag(tagIndex);
                        if (longTag.length() >= tag.length())
                        {
                            try
                            {
                                Double amount = Double.parseDouble(longTag.substring(longTag.indexOf("(") + 1, longTag.length() - 1));
                                result += amount;
                            }
                            catch (IndexOutOfBoundsException | NumberFormatException e)
                            {
                                // tag without a readable amount counts once
                                result++;
                            }
                        }
                    }
                }
            }
            if (average)
            {
                // Averaging divides by the milliseconds from the cutoff to now, giving a rate per
                // millisecond: a total of 30 over 60,000 ms gives 0.0005. This is double division,
                // so a cutoff equal to now gives Infinity or NaN rather than an exception.
                tagQuantities.add(result / (double) (now - dateGetTransactionsFrom));
            }
            else
            {
                tagQuantities.add(result);
            }
        }
        return tagQuantities;
    }

    /**
     * Gives the same per-tag totals without averaging, with three differences. The tag list is
     * lower-cased before it is split. Every parsed amount is taken as its absolute value, so
     * 'refund(-4)' adds 4. There is no length check on the matched tag. An amount that does not
     * parse still counts as 1, and its stack trace is printed.
     */
    public static List<Double> getStats(List<LogEntry> logs, long dateGetTransactionsFrom, String tagsAsCsv)
    {
        Double result = 0.0;
        List<Double> tagQuantities = new ArrayList<>();
        String[] tags = tagsAsCsv.toLowerCase().split("[;:,]");
        int startingPoint = 0;
        for (String tag : tags)
        {
            result = 0.0;
            for (int index = startingPoint; index < logs.size(); index++)
            {
                LogEntry log = logs.get(index);
                if (log.getTimestamp().getTime() < dateGetTransactionsFrom)
                {
                    startingPoint = index;
                    continue;
                }
                for (Integer tagIndex : log.containsTags(tag))
                {
                    if (tagIndex > -1)
                    {
                        String longTag = log.getTag(tagIndex);
                        try
                        {
                            Double amount = Math.abs(Double.parseDouble(longTag.substring(longTag.indexOf("(") + 1, longTag.length() - 1)));
                            result += amount;
                        }
                        catch (IndexOutOfBoundsException | NumberFormatException e)
                        {
                            e.printStackTrace();
                            result++;
                        }
                    }
                }
            }
            tagQuantities.add(result);
        }
        return tagQuantities;
    }

    /**
     * Walks logs in order and sets each entry's stock to a running total built from its tags. From
     * the third entry on, it fills a zero price or cost from the entry before. The list is changed
     * in place and also returned. The total starts from the first entry's stock when that entry
     * has a 'created,syn' tag, and from 0 otherwise.
     */
    public static List<LogEntry> syncLogQuantities(List<LogEntry> logs)
    {
        int ix = 0;
        try
        {
            double curCount = 0;
            try
            {
                // A null first entry throws NullPointerException here, and the catch puts a blank
                // entry tagged 'Created' in its place so the loop can read it. An empty list
                // throws IndexOutOfBoundsException instead; the outer catch logs a warning and the
                // list comes back unchanged.
                if (logs.get(0).containsTag("created,syn") > -1)
                {
                    curCount = logs.get(0).getStock();
                }
            }
            catch (NullPointerException n)
            {
                if (logs.size() > 0)
                {
                    if (logs.get(0) == null)
                    {
                        LogEntry temp = new LogEntry();
                        temp.addTag("Created");
                        logs.set(0, temp);
                    }
                }
            }
            // Tags apply in their stored order. A tag containing stockcount or sync replaces the
            // total with the number between its first '(' and first ')'; any other bracketed tag
            // adds that number; tags without '(' are ignored. Starting at 10, the tags 'sale(-2)',
            // 'stockcount(7)' and 'recv(3)' give 8, then 7, then 10, so the entry's stock is 10.
            for (LogEntry log : logs)
            {
                double logCount = curCount;

                for (String tag : log.getTags())
                {
                    int openInt = tag.indexOf("(");
                    if (openInt > -1)
                    {
                        int closeInt = tag.indexOf(")");
                        if (closeInt > 1)
                        {
                            if (tag.contains("stockcount") || tag.contains("sync"))
                            {
                                // Text between the brackets that is not a number throws
                                // NumberFormatException out of the method, because that exception
                                // is not caught here. A ')' placed before the '(' makes substring
                                // throw an IndexOutOfBoundsException, and the outer catch then
                                // ends the walk, leaving the remaining entries untouched.
                                logCount = Double.parseDouble(tag.substring(openInt + 1, closeInt));
                            }
                            else
                            {
                                logCount += Double.parseDouble(tag.substring(openInt + 1, closeInt));
                            }
                        }
                    }
                }

                log.setStock(logCount);
                curCount = logCount;

                // The previous entry's price or cost is copied only from index 2 on (ix above 1),
                // only for entries without a sync tag, and only into a value that is exactly 0.
                if (log.getLogPrice() == 0 || log.getLogCost() == 0)
                {
                    if (ix > 1 && log.containsTag("sync") < 0)
                    {
                        if (log.getLogPrice() == 0)
                        {
                            Log.d("myLogs", "myLogs:Static:syncLogQuantities: qty = >" + logCount + "< from: " + log.fetchTagString());
                            log.setLogPrice(logs.get(ix - 1).getLogPrice());
                        }
                        if (log.getLogCost() == 0)
                        {
                            log.setLogCost(logs.get(ix - 1).getLogCost());
                        }
                    }
                }
                // ix tracks the current entry's position, and the previous-entry lookup above
                // depends on it.
                ix++;
            }
        }
        catch (IndexOutOfBoundsException n)
        {
            Log.w("myLogs", "myLogs: syncLogQuantities: Error: " + n);
        }
        return logs;
    }

    /**
     * Runs the same stock total from startQuantity, without the first-entry check and without
     * filling price or cost. The closing bracket only has to sit after index 0 here. An
     * IndexOutOfBoundsException stops the walk silently, and later entries keep their old stock.
     */
    public static List<LogEntry> syncLogQuantities(List<LogEntry> logs, int startQuantity)
    {
        try
        {
            double curCount = startQuantity;
            for (LogEntry log : logs)
            {
                double logCount = curCount;

                for (String tag : log.getTags())
                {
                    int openInt = tag.indexOf("(");
                    if (openInt > -1)
                    {
                        int closeInt = tag.indexOf(")");
                        if (closeInt > 0)
                        {
                            if (tag.contains("stockcount") || tag.contains("sync"))
                            {
                                logCount = Double.parseDouble(tag.substring(openInt + 1, closeInt));
                            }
                            else
                            {
                                logCount += Double.parseDouble(tag.substring(openInt + 1, closeInt));
                            }
                        }
                    }
                }

                log.setStock(logCount);
                curCount = logCount;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
        }

        return logs;
    }

    public static String getNiceDateString(Date inDate)
    {
        String dateString = "";

        // Each call builds its own SimpleDateFormat, a class not meant to be shared between
        // threads. It uses the default locale and time zone.
        SimpleDateFormat sdfnow = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        dateString = sdfnow.format(inDate);

        return dateString;
    }

    public static String getNiceDateOnly(Date inDate)
    {
        String dateString = "";

        // The same formatting as getNiceDateString, without the hour and minute.
        SimpleDateFormat sdfnow = new SimpleDateFormat("yyyy-MM-dd");
        dateString = sdfnow.format(inDate);

        return dateString;
    }

    /**
     * Rounds half up through a BigDecimal made from the exact binary value of the double, so a
     * value stored just below a midpoint rounds down: round(2.675, 2) gives 2.67, because 2.675 is
     * held as 2.67499999.... NaN and infinities make the constructor throw NumberFormatException,
     * and 0 is returned. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places)
    {
        if (places < 0)
        {
            throw new IllegalArgumentException();
        }

        try
        {
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(places, RoundingMode.HALF_UP);
            return bd.doubleValue();
        }
        catch (NumberFormatException v)
        {
            return 0;
        }
    }

    /**
     * Lays out the title, three copies of buffer, more buffer as filler, then amountTag at the
     * right edge. With width 20, the title 'Orange Juice Large' (18 characters) and the tag
     * 'R12.00' (6) add up to 24, so the title is cut to 20 - 6 - 3 = 11 characters. The three
     * buffers bring the line to 14, and the tag ends it at 20.
     */
    public static String truncateString(String noIndent, String amountTag, int slipWidth, String buffer)
    {
        StringBuilder newString = new StringBuilder();
        int titleLen = noIndent.length();
        int tagLen = amountTag.length();

        // A title that fits but leaves fewer than three spare columns still gets all three
        // buffers, so the line runs past slipWidth: with width 20 and tag 6, a 13-character title
        // gives 22 characters. A tag longer than slipWidth - 3, together with a title too long to
        // fit, makes the cut index negative, and substring throws.
        if (titleLen + tagLen > slipWidth)
        {
            newString.append(noIndent.substring(0, slipWidth - tagLen - 3));
            titleLen = slipWidth - tagLen - 3;
        }
        else
        {
            newString.append(noIndent);
        }

        newString.append(buffer).append(buffer).append(buffer);
        titleLen += 3;

        while (titleLen < slipWidth - tagLen)
        {
            newString.append(buffer);
            titleLen++;
        }

        newString.append(amountTag);

        return newString.toString();
    }

    /**
     * Reads a file from the app's internal files directory and joins its lines with no separators,
     * since readLine drops line endings. If the file is missing or a read fails, the trace is
     * printed and the result is an empty string or whatever was read before the failure.
     */
    public static String readFromFile(Context context, String fileName)
    {
        System.out.println("readFromFile");
        String ret = "";
        BufferedReader inputReader = null;
        try
        {
            inputReader = new BufferedReader(new FileReader(new File(context.getFilesDir(), fileName)));

            String inputString;
            while ((inputString = inputReader.readLine()) != null)
            {
                ret += inputString;
            }
            inputReader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the file the same way, then removes every backslash from the text, so JSON escapes
     * such as an escaped quote lose their backslash too.
     */
    public static String readFromFile(File logFile)
    {
        BufferedReader inputReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try
        {
            inputReader = new BufferedReader(new FileReader(logFile));

            String inputString;
            while ((inputString = inputReader.readLine()) != null)
            {
                stringBuilder.append(inputString);
            }
            inputReader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return stringBuilder.toString().replace("\\","");
    }

    /**
     * Replaces the file's contents with data, because FileWriter opens without append, using the
     * platform's default charset. Closing bw flushes it and also closes writer, so the later
     * writer.close has no further effect. Failures are only printed.
     */
    public static void writeToFile(String data, File logFile)
    {
        FileWriter writer = null;
        BufferedWriter bw = null;
        try
        {
            writer = new FileWriter(logFile);
            bw = new BufferedWriter(writer);
            bw.write(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (bw != null)
                {
                    bw.close();
                }

                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Behaves like the File overload, except that a relative fileName is resolved against the
     * process's working directory.
     */
    public static void writeToFile(String data, String fileName)
    {
        FileWriter writer = null;
        BufferedWriter bw = null;
        try
        {
            writer = new FileWriter(fileName);
            bw = new BufferedWriter(writer);
            bw.write(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (bw != null)
                {
                    bw.close();
                }

                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises generic with a new ObjectMapper using Jackson's default rules for its public
     * properties. Any exception is printed and gives an empty string.
     */
    public static String toJson(Object generic, String fileName)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            return mapper.writeValueAsString(generic);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes the whole list as one JSON array. On failure the builder stays empty, so an empty
     * string is returned.
     */
    public static String toJsonList(List<Object> itemList)
    {
        StringBuilder res = new StringBuilder();
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            res.append(mapper.writeValueAsString(itemList));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res.toString();
    }

    /**
     * Writes generic as JSON to settings.json, resolved against the working directory. Fields of
     * any visibility are included, not only public ones or those with getters. Returns 0 on
     * success and 1 on any failure.
     */
    public static int settingsClone(Object generic)
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try
        {
            mapper.writeValue(new File("settings.json"), generic);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }


    /**
     * Returns a new array with a2's bytes after a1's, so {1,2} and {3} give {1,2,3}. The
     * IOException is declared by the inherited write signature; if one did occur, a1 itself would
     * be returned.
     */
    public static byte[] extendByteArr(byte[] a1, byte[] a2)
    {
        ByteArrayOutputStream ous = new ByteArrayOutputStream( );
        try
        {
            ous.write(a1);
            ous.write(a2);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return a1;
        }
        return ous.toByteArray();
    }

    /**
     * Cuts extra digits toward zero instead of rounding: positive values use FLOOR and zero or
     * negative values use CEILING, so 1.239 at 2 places gives 1.23 and -1.239 gives -1.23. Going
     * through String.valueOf starts from the double's shortest decimal form, so 0.1 stays 0.1
     * rather than its long binary expansion.
     */
    public static BigDecimal truncateDecimal(double x,int numberofDecimals)
    {
        if ( x > 0) {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }

    public static String htmlIfy(String text) {
        return "<html>".concat(text).concat("</html>");
    }

    /**
     * The same url is used as both the href and the visible text; getPlainLink takes the href back
     * out of this form.
     */
    public static String linkIfy(String url) {
        return "<a href=\"".concat(url).concat("\">").concat(url).concat("</a>");
    }

    /**
     * Replaces every '&' with '*amp*', so the escaped text has no '&&' on which sendPost could
     * split it; unescape reverses the swap. Text that already held '*amp*' comes back from
     * unescape with an '&' in that place.
     */
    public static String escape(String text) {
        return text.replace("&", "*amp*");
    }

    public static String unescape(String text) {
        return text.replace("*amp*","&");
    }

    /**
     * Returns the text between the end of the first '<a href="' (9 characters) and the first '">'.
     * Without the opening part, indexOf gives -1 and the start becomes 8. Without the closing
     * '">', the end index is -1 and substring throws.
     */
    public static String getPlainLink(String link) {
        return link.substring(link.indexOf("<a href=\"") + 9,link.indexOf("\">"));
    }


    /**
     * 'hELLO wORLD' becomes 'Hello world': only the first character is upper-cased and the rest is
     * lower-cased, using the default locale. Null or empty input is returned as given.
     */
    public static String capitaliseFirstLetter(String original){
        if(original == null || original.length() == 0){
            return original;
        }
        return original.substring(0, 1).toUpperCase() + original.substring(1).toLowerCase();
    }

    /**
     * Produces the same text as getNiceDateString.
     */
    public static String getDateString(Date inDate) {
        String dateString = "";

        SimpleDateFormat sdfnow = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        dateString = sdfnow.format(inDate);

        return dateString;
    }

    /**
     * Adds the password's characters to the input's, one position at a time, cycling through the
     * password. With password "ab", position n gets passPh[n % 2] added, so 'A' (65) at position 1
     * becomes 65 + 98 = 163. The compound assignment narrows back to char, so sums wrap at 65536.
     * An empty password makes n % 0 throw ArithmeticException.
     */
    public static String obfuscate(String original, String password)
    {
        char[] origCh = original.toCharArray();
        char passCh[] = new char[origCh.length];
        char hc;
        char[] passPh = password.toCharArray();

        for (int n = 0; n < original.length();n++)
        {
            hc = origCh[n];
            hc += passPh[n % passPh.length];
            passCh[n] = hc;
        }

        return new String(passCh);
    }

    public static String unobfuscate(String obfuscated, String password)
    {
        char[] origCh = obfuscated.toCharArray();
        char passCh[] = new char[origCh.length];
        char hc;
        char[] passPh = password.toCharArray();

        for (int n = 0; n < obfuscated.length();n++)
        {
            hc = origCh[n];
            hc -= passPh[n % passPh.length];
            passCh[n] = hc;
        }

        return new String(passCh);
    }

    /**
     * The same input always gives the same ID. Because the value comes from a 32-bit String hash,
     * different inputs can share an ID.
     */
    public static long generateID(String in)
    {
        String s = obfuscate(in,"ID_SALT_PLACEHOLDER");
        return Math.abs(s.hashCode());
    }

    public static String generateIDStr(String in)
    {
        return Long.toString(generateID(in));
    }

    /**
     * Draws a whole number from 1 to range and joins it with date, where each '+' becomes '00';
     * with 3 and '5+2' the hashed text is '35002'. The hash, with its sign bit cleared, is printed
     * as hex of at most 8 digits. For one date, codes differ only through the random part, so
     * equal draws give equal codes.
     */
    public static String generateSalesCode(String date, int range)
    {
        return Long.toHexString((((int) ((Math.random() * range) + 1)) + date.replace("+","00")).hashCode() & 0x7fffffff);
    }

    /**
     * Turns a price, or a price per kilogram written with '/kg', into a numeric code: 808 in front
     * for weighed items and 909 otherwise. The random offset is seeded from the current minute
     * times the weekday, so calls in the same minute of the same day draw the same offset. The
     * seed is 0 on Sundays (getDay gives 0) and at minute 0.
     */
    public static String generateFinalBarcode(String value)
    {
        Date today = new Date();
        Random rand = new Random(today.getMinutes() * today.getDay());
        boolean weight = false;
        String out = "";

        // '12.5/kg' becomes '80812.5808' and '12/kg' becomes '80812.808'; either form still parses
        // as a double in the next step.
        if (value.contains("/kg"))
        {
            weight = true;
            value = value.split("/kg")[0];
            value = "808" + value;
            if (value.contains("."))
            {
                value = value + "808";
            }
            else
            {
                value = value + ".808";
            }
        }
        // The value times 1000, plus a random amount from 0 to 1000, is rounded and prefixed with
        // 909. That number is parsed as a long, written as hex and hashed, and the hash with its
        // sign bit cleared becomes the decimal text. For 4.5 with a draw of 0.25, 4500 + 250 =
        // 4750 gives '9094750' before hashing. A value that is not numeric throws
        // NumberFormatException.
        value = (Long.toHexString(Long.parseLong("909" + Math.round((Double.parseDouble(value) * 1000) + (rand.nextDouble() * 1000)))).hashCode() & 0x7fffffff) + "";

        if (weight)
        {
            out = "808" + value;
        }
        else
        {
            out = "909" + value;
        }

        return out;
    }

    /**
     * Reads one object of objType from file and ignores JSON properties the class lacks. Returns
     * null when the file is missing or unreadable or its content does not map. A mapping failure
     * prints a one-line message, while other IO failures print a stack trace.
     */
    public static Object jsonReadObject(File file, Class objType)
    {
        Object obj = null;

        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try
        {
            System.out.println("StaticMethods:jsonReadObject: Reading...File Path: " + file.getAbsolutePath());
            obj = mapper.readValue(file, mapper.getTypeFactory().constructType(objType));
            System.out.println("Reading Object:" + obj.toString());
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch (com.fasterxml.jackson.databind.JsonMappingException j)
        {
            System.out.println("myLogsJuicer: readJsonObject: Error Reading Object: " + j);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Writes object to file as JSON, replacing the file, with default Jackson settings. Returns 0
     * on success and 1 on an IO failure.
     */
    public static int jsonClone(File file, Object object)
    {

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            System.out.println("myLogsJuicer:StaticMethods:jsonClone(file,object) Writing...File Path: " + file.getAbsolutePath());
            mapper.writeValue(file, object);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * Writes the list as one JSON array, with each element serialised by its own runtime class.
     * Returns 0 on success and 1 on an IO failure.
     */
    public static int cloneJsonList(File file, List<Object> objectList, String strippedListName)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            mapper.writeValue(file, objectList);

            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 1;
        }
    }

    public static int cloneJsonListofLists(File file, List<ArrayList<Product>> objectList, String strippedListName)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            // The full generic type is given through writerWithType because objectList's type
            // arguments are erased at runtime; readJsonListofLists reads back the same
            // List<ArrayList<Product>> shape.
            mapper.writerWithType(new TypeReference<List<ArrayList <Product>>>(){}).writeValue(file, objectList);

            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Reads a JSON array from the file at listPath into an ArrayList whose elements are built as
     * valueType. Any failure returns the empty list created first.
     */
    public static List<Object> readJsonList(String listPath, Class valueType)
    {
        List<Object> objectList = new ArrayList<>();

        try
        {
            File objectFile = new File (listPath);
            System.out.println("objectFile = " + objectFile.getAbsolutePath());
            ObjectMapper mapper = new ObjectMapper();
            // A single JSON object that is not in an array is accepted as a one-element list.
            // Unknown properties are not switched off here, so a JSON field that valueType lacks
            // fails the read and the empty list comes back.
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);

            CollectionType javaType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, valueType);

            objectList = mapper.readValue(objectFile, javaType);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return objectList;
    }

    /**
     * Reads a JSON array, or a single object, from listFile into an ArrayList of valueType and
     * ignores properties valueType lacks. A missing file prints a short message, and any failure
     * returns an empty list.
     */
    public static List<Object> readJsonList(File listFile, Class valueType)
    {
        List<Object> objectList = new ArrayList<>();

        try
        {
            FileInputStream fis = new FileInputStream(listFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            fis.close();

            StaticMethods.parseJsonList(ArrayList.class,sb.toString());

            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            CollectionType javaType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, valueType);


            objectList = mapper.readValue(listFile, javaType);
        }
        catch (FileNotFoundException e)
        {
            System.out.println("myLogsJuicer: readJsonList: FAIL: FileNotFoundException:" + e.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("myLogsJuicer: readJsonList: Error Reading Object List: " + listFile.getAbsolutePath());
        }

        return objectList;
    }

    /**
     * Reads the nested Product lists stored in the shape cloneJsonListofLists writes. A missing
     * file gives an empty list without any message.
     */
    public static List<ArrayList<Product>> readJsonListofLists(File listFile)
    {
        List<ArrayList<Product>> objectList = new ArrayList<>();

        try
        {
            FileInputStream fis = new FileInputStream(listFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            fis.close();

            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // The anonymous TypeReference subclass keeps the full generic type at runtime, so
            // Jackson builds Product objects for the inner lists instead of maps.
            objectList = mapper.readValue(listFile, new TypeReference<List<ArrayList<Product>>>(){});
        }
        catch (FileNotFoundException e)
        {
            // a missing file yields an empty list
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return objectList;
    }

    /**
     * Parses jsonString into valueType and ignores unknown properties. Any exception, runtime ones
     * included, is printed and gives null.
     */
    public static Object parseJsonObject(Class valueType, String jsonString)
    {
        Object object = null;

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


            object = mapper.readValue(jsonString, mapper.getTypeFactory().constructType(valueType));
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Parses a JSON array text into an ArrayList of valueType, ignoring unknown properties; a bare
     * object becomes a one-element list. A failed parse returns an empty list.
     */
    public static List<Object> parseJsonList(Class valueType, String jsonStringList)
    {
        List<Object> objectList = new ArrayList<>();

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
            mapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            CollectionType javaType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, valueType);

            objectList = mapper.readValue(jsonStringList, javaType);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return objectList;
    }

    /**
     * Copies the URL's body into fileName in 4096-byte chunks, resolved against the working
     * directory. Failures go to the caller as IOException, and a failure part way leaves a partial
     * file behind.
     */
    public static void downloadFile(String url, String fileName) throws IOException
    {
        InputStream is = new URL(url).openStream();
        FileOutputStream fos = new FileOutputStream(fileName);

        byte[] buffer = new byte[4096];
        int n;

        while ((n = is.read(buffer)) != -1 )
        {
            fos.write(buffer, 0, n);
        }

        fos.close();
        is.close();
    }

    /**
     * When lang differs from the current default language, switches both the JVM default locale
     * and the context's resource configuration to it and returns true. Returns false when lang is
     * already the default or when the switch throws. Locale.setDefault affects the whole process,
     * not just this context.
     */
    public static boolean changeLang(Context context, String lang)
    {
        boolean langExists = true;
        try
        {
            langExists = !Locale.getDefault().getLanguage().contentEquals(lang);

            if (langExists)
            {
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                Configuration config=new Configuration();
                config.locale=locale;
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            langExists = false;
        }

        return langExists;
    }

    /**
     * From KitKat on, reads the location mode setting and reports true for any mode but off. A
     * missing setting leaves the mode at 0, the value of LOCATION_MODE_OFF, so the result is
     * false. Older versions report true when any provider is listed as allowed.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try
            {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static void launchActivityUrl(Activity currentActivity, int activityRequestCode, Intent intent) {
        // The intent's extras can be null; the overload below handles that by catching the
        // resulting exception.
        launchActivityUrl(currentActivity,activityRequestCode,intent.getExtras());
    }

    /**
     * From Android 6.0 (API level above 22), a known request code maps to a path after hostUrl,
     * which is opened with an ACTION_VIEW intent; POS_ACT, for example, opens hostUrl + 'pos'.
     * Older versions start the matching activity directly through launchActivityCompat. Both paths
     * pass activityRequestCode on to startActivityForResult.
     */
    public static void launchActivityUrl(Activity currentActivity, int activityRequestCode, Bundle extras) {

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            String portal = "";
            boolean hasPortal = true;
            switch (activityRequestCode) {
                case USER_INFO:
                    portal += "welcome";
                    break;
                case COMP_INFO:
                    portal += "setupbusiness";
                    break;
                case EDIT_PRO_ACT:
                    portal += "edit";
                    break;
                case POS_ACT:
                    portal += "pos";
                    Log.d("myLogsJuicer","launchActivityUrl:POS_ACT");
                    break;
                case TELL_ACT:
                    portal += "teller";
                    break;
                case ANALYSIS_ACT:
                    portal += "analysis";
                    break;
                case SCRATCH_ACT:
                    portal += "scratch";
                    break;
                case SCAN_ACT:
                    portal += "codecapture";
                    break;
                // This case takes a whole URL from the extras key 'url_string', with a fixed
                // default, and needs a non-null extras bundle. Because the URL contains 'http',
                // the hostUrl prefix is dropped below.
                case WHTAPP_ACT:
                    portal += extras.getString("url_string","http://api.whatsapp.com/send");
                    break;
                case MAIN_ACT:
                    portal += "office";
                    break;
                default:
                    // An unknown code shows a short toast, and nothing is launched.
                    Toast.makeText(currentActivity,"No Launcher for ActivityCode:" + activityRequestCode,Toast.LENGTH_SHORT).show();
                    hasPortal = false;
                    break;
            }

            if (hasPortal) {
                String logWebUrl = hostUrl;
                if (portal.contains("http")) {
                    logWebUrl = "";
                }
                Intent logWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(logWebUrl + portal));
                // The NullPointerException from a null bundle is caught, so the page still opens,
                // just without extras.
                try {
                    logWeb.putExtras(extras);
                } catch (NullPointerException npe) {
                    // no extras to pass on
                }
                logWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                currentActivity.startActivityForResult(logWeb, activityRequestCode);
            }
        }
        else
        {
            launchActivityCompat(currentActivity,activityRequestCode,extras);
        }
    }

    /**
     * Starts an activity in another application package by its package and class name, copying
     * extras when they are present. SCAN_ACT, WHTAPP_ACT and any other unlisted code get a toast
     * and no launch.
     */
    private static void launchActivityCompat(Activity currentActivity, int activityRequestCode, Bundle extras) {
        Intent compatInt = new Intent("android.intent.action.MAIN");
        if (extras != null) compatInt.putExtras(extras);
        switch (activityRequestCode) {
            case USER_INFO:
                compatInt.setClassName("za.co.tornerix.ubiqpos","za.co.tornerix.ubiqpos.welcome.WelcomeActivity");
                break;
            case COMP_INFO:
                compatInt.setClassName("za.co.tornerix.ubiqpos", "za.co.tornerix.ubiqpos.setupbusiness.BusinessInfo");
                break;
            case EDIT_PRO_ACT:
                compatInt.setClassName("za.co.tornerix.ubiqpos", "za.co.tornerix.ubiqpos.updator.AddProduct");
                break;
            case POS_ACT:
                compatInt.setClassName("za.co.tornerix.ubiqpos", "za.co.tornerix.ubiqpos.pos.POSActivity");
                break;
            case TELL_ACT:
                compatInt.setClassName("za.co.tornerix.ubiqpos", "za.co.tornerix.ubiqpos.base.AddTellerActivity");
                break;
            case ANALYSIS_ACT:
                compatInt.setClassName("za.co.tornerix.ubiqpos","za.co.tornerix.ubiqpos.base.AnalystActivity");
                break;
            case MAIN_ACT:
                compatInt.setClassName("za.co.tornerix.ubiqpos","za.co.tornerix.ubiqpos.office.MainActivity");
                break;
            case SCRATCH_ACT:
                compatInt.setClassName("za.co.tornerix.ubiqpos","za.co.tornerix.ubiqpos.scratch.Scratch");
                break;
            default:
                Toast.makeText(currentActivity,"No Compat Launcher for ActivityCode:" + activityRequestCode,Toast.LENGTH_SHORT).show();
                return;
        }

        currentActivity.startActivityForResult(compatInt, activityRequestCode);
    }

    /**
     * If the permission is not granted and the system says a rationale should be shown, a dialog
     * explains the need, and the request is made only after OK is tapped; otherwise the request is
     * made at once. The message comes from the first branch whose manifest name appears in
     * permissionName. Results come back through onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(Activity parentActivity, final String permissionName, final int requestCode)
    {
        if (ContextCompat.checkSelfPermission(parentActivity, permissionName) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, permissionName))
            {
                // The anonymous listener captures this final copy of the activity.
                final Activity parentActivityFinal = parentActivity;
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                if (permissionName.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    builder.setMessage("Permission to Access Device Storage is Required to Save & Read App Data");
                }
                else if (permissionName.contains(Manifest.permission.CAMERA))
                {
                    builder.setMessage("Permission to Access Camera is Needed to Take Pictures and Scan Barcodes");
                }
                else if (permissionName.contains(Manifest.permission.ACCESS_FINE_LOCATION) || permissionName.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    builder.setMessage("Permission to Access Device Location is Needed for the App to Provide Customised Intelligence");
                }
                else
                {
                    builder.setMessage("The App Needs This Permission to Work Best");
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(parentActivityFinal, new String[]{permissionName}, requestCode);
                    }
                });
                builder.show();
            }
            else
            {
                ActivityCompat.requestPermissions(parentActivity, new String[]{permissionName}, requestCode);
            }
        }
        else
        {
            // When the permission is already granted, a flagged rationale only writes a log line;
            // without one, the permission is requested again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, permissionName))
            {
                Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: requestPermission:ALREADY HAVE PERMISSION");
            }
            else
            {
                ActivityCompat.requestPermissions(parentActivity, new String[]{permissionName}, requestCode);
            }

        }
    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable(Context con)
    {
        // From Android 6.0, reports true when storage is mounted or the write permission is
        // granted. Earlier versions report true without checking either.
        String state = Environment.getExternalStorageState();
        boolean commonState = Environment.MEDIA_MOUNTED.equals(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return commonState || (ContextCompat.checkSelfPermission(con, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        else
        {
            return true;
        }
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable(Context con)
    {
        // Same pattern as isExternalStorageWritable, except that read-only mounts also count as
        // readable.
        String state = Environment.getExternalStorageState();
        boolean commonState = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return commonState || (ContextCompat.checkSelfPermission(con, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        else
        {
            return true;
        }
    }

    /**
     * Asks the Geocoder for up to two addresses near loc and returns the first line of the first
     * one. The Geocoder call is synchronous and blocks the calling thread. An IO failure or an
     * empty result shows a toast and returns null.
     */
    public String getAddressFromLocation(Context con, Location loc)
    {
        String output;
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(con, Locale.getDefault());
        try
        {
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 2);
            output = addresses.get(0).getAddressLine(0);
        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            Toast.makeText(con, "Unable To Search Location", Toast.LENGTH_SHORT).show();
            output = null;
        }

        return output;
    }

    /**
     * Returns street, sub-locality, locality, admin area and country code of the first address, in
     * that order; any entry can be null where the address lacks that part. Failures are handled as
     * in getAddressFromLocation.
     */
    public String[] getAddressArrayFromLocation(Context con, Location loc)
    {
        String[] output;
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(con, Locale.getDefault());
        try
        {
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 2);
            output = new String[]{addresses.get(0).getThoroughfare(),addresses.get(0).getSubLocality(),addresses.get(0).getLocality(),addresses.get(0).getAdminArea(),addresses.get(0).getCountryCode()};
        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            Toast.makeText(con, "Unable To Search Location", Toast.LENGTH_SHORT).show();
            output = null;
        }

        return output;
    }

    public static void scanEventOld(Activity activity)
    {
        Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: scanEvent:Start");
        Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: scanEvent:End");
    }

    /**
     * Starts one of two scanner activities with SCAN_ACT, so the caller reads the result under
     * that code either way.
     */
    public static void scanEvent(Activity activity, boolean useVision)
    {
        if (useVision)
        {
            scanEventVision(activity);
        }
        else
        {
            Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: scanEventZxing:Start");
            Intent qrScannerActivity = new Intent(activity,QrCodeScannerActivity.class);
            activity.startActivityForResult(qrScannerActivity,SCAN_ACT);
            Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: scanEventZxing:End");
        }
    }

    public static void scanEventVision(Activity activity)
    {
        Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: scanEventMaterial:Start");
        Intent qrScannerActivity = new Intent(activity,BarcodeCaptureActivity.class);
        // Sends the current autoFocusEnabled value, and flash off, as the extras AutoFocus and
        // UseFlash.
        qrScannerActivity.putExtra("AutoFocus",autoFocusEnabled);
        qrScannerActivity.putExtra("UseFlash",false);
        activity.startActivityForResult(qrScannerActivity,SCAN_ACT);
        Log.d("myLogsJuicer","myLogsJuicer: StaticMethods: scanEventMaterial:End");
    }

    /**
     * Clears focus from the focused view, sets the window to keep the keyboard hidden, and hides
     * it using that view's window token. SOFT_INPUT_STATE_ALWAYS_HIDDEN stays set on the window
     * after the call. A null activity makes the first call throw, and the outer catch prints it.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        View view = null;
        try
        {
            view = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            try {
                view.clearFocus();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (NullPointerException e) {
                // With no focused view, view.clearFocus throws NullPointerException, and this
                // fallback then does nothing because null is never an EditText. For a focused
                // EditText it resets the text and tries to hide the keyboard once more; a second
                // NullPointerException there reaches the outer catch.
                if (view instanceof EditText)
                {
                    EditText editText = (EditText) view;
                    editText.setText(editText.getText().toString());
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }
}
