/*
 * Serializable plain data describing one advent content item: badge and message strings, a
 * `start_time` string and a playback period in milliseconds. `AdventManager` stores it by content
 * id, parses `start_time` with the content date format and adds the playback period to decide
 * expiry; `encrypted` is what `isEncrypted` reports.
 */
package com.altalin.vrsecardboard.advents;

import java.io.Serializable;

public class AdventDetails implements Serializable {
    public int playback_period_duration_millis;
    public String downloading_badge;
    public boolean encrypted;
    public String download_badge;
    public String downloaded_badge;
    public String title;
    public int reminder_offset;
    public String key;
    public boolean available;
    public String start_time;
    public String download_message;
    public String starting_soon_message;
    public String download_message_playback_period;
    public String watched_info_message;
    public String watch_now_message;
    public String expiration_message;
    public String watched_message;
}
