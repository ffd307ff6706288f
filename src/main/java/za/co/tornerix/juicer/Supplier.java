/*
 * Adds a lead value and an ordered log of entries to Company, treating the last entry in the list
 * as the latest. getLastLog reads that entry and setLastLog overwrites it; on an empty list the
 * first returns null and the second does nothing. setLead refreshes the inherited update date only
 * when an existing positive lead changes, and purgeLogs drops repeated entries that share a
 * timestamp and a tag string.
 */
package za.co.tornerix.juicer;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Supplier extends Company implements Serializable {
  private int lead = 0;
  private List<LogEntry> logEntries = new ArrayList<>();

  public Supplier() {
    super();
  }

  public Supplier(String name, String address, String contact) {
    super(name, address, contact);
  }

  public int getLead() {
    return lead;
  }

  public void setLead(int lead) {
    // Going from 0 to a value, or setting the same value again, leaves the update date alone; e.g.
    // 5 to 7 stamps it, but 0 to 7 does not.
    if (this.lead > 0 && this.lead != lead) setLastUpdated(new Date());
    this.lead = lead;
  }

  public List<LogEntry> getLogEntries() {
    return logEntries;
  }

  public LogEntry getLastLog() {
    int index;
    LogEntry logEntry;

    try {
      // On an empty list the index is -1, and the resulting IndexOutOfBoundsException is turned
      // into a null return.
      index = logEntries.size() - 1;
      logEntry = logEntries.get(index);
    } catch (IndexOutOfBoundsException ex) {
      return null;
    }

    return logEntry;
  }

  public int fetchNoLogs() {
    return logEntries.size();
  }

  public void setLogEntries(List<LogEntry> logEntries) {
    this.logEntries = logEntries;
  }

  public void addLog(LogEntry logEntry) {
    this.logEntries.add(logEntry);
  }

  /**
   * Appends in the given order after the existing entries; no duplicates are removed here, as
   * purgeLogs does that.
   */
  public void addLogs(List<LogEntry> logEntries) {
    for (LogEntry logEntry : logEntries) {
      this.logEntries.add(logEntry);
    }
  }

  public void setLastLog(LogEntry logEntry) {
    int index;

    try {
      index = this.logEntries.size() - 1;
      this.logEntries.set(index, logEntry);
    } catch (IndexOutOfBoundsException ex) {
      // no entries to replace
    } catch (NullPointerException ex) {
      System.out.println("NullPointerException setLastLog()");
    }
  }

  public void clearLogs() {
    // A new list is assigned instead of clearing the old one, so a list obtained earlier from
    // getLogEntries keeps its entries.
    this.logEntries = new ArrayList<>();
  }

  public void purgeLogs(){
    List<LogEntry> purgedLogEntries;
    purgedLogEntries = new ArrayList<>();

    int size = logEntries.size();
    Log.d("myLogs","Product: purgeLogs: "+size);
    if (size != 0) {

      for (LogEntry logEntry : logEntries) {
        boolean found = false;
        // An entry is dropped when an equal one comes before it, so one copy of each is kept.
        // Tags are tidied first, as the entries before it already are.
        logEntry.purgeTags();
        for (LogEntry log : logEntries) {
          if (log == logEntry)
            break;
          // Equal means the same millisecond timestamp and the same tag string; the identity check
          // above stops at the current entry, so only earlier ones are compared.
          if ((logEntry.getTimestamp().getTime() - log.getTimestamp().getTime()) == 0 && logEntry.fetchTagString().contentEquals(log.fetchTagString())){
            found = true;
          }
        }

        if (!found) {
          purgedLogEntries.add(logEntry);
        }
      }

      // Clearing empties the old list object itself, so a reference taken earlier from
      // getLogEntries ends up empty rather than holding the purged entries.
      logEntries.clear();
      logEntries = purgedLogEntries;
    }
  }

  @Override
  public String toString() {
    return getName();
  }
}
