/*
 * A Sugar ORM record whose public fields become table columns. It is Serializable so it can travel
 * in an Intent extra.
 */
package ir.pellafen.del.messages;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import ir.pellafen.del.posts.Post;

import java.io.Serializable;

/**
 * A message from the server, kept in the local database. dbId is the server's id.
 */
public class Message extends SugarRecord implements Serializable {

    public String title;
    public String text;
    public long time;
    /**
     * Stored as column db_id, which queries use, for example "db_id > ?".
     */
    public long dbId;

    /**
     * Kept out of the table and set only in memory.
     */
    @Ignore
    public Post post;

    /**
     * The ORM builds the rows it loads through this no-argument constructor.
     */
    public Message() {
    }

    public Message(String title, String text, long time, long dbId) {
        this.title = title;
        this.text = text;
        this.time = time;
        this.dbId = dbId;
    }
}
