/*
 * Gson model of one direct message as returned through DirectMessageService.send. Each
 * @SerializedName maps a JSON key onto its field, and all fields are final, so a message is
 * read-only once built.
 */
package com.fenvimex.platform.social.twitter;

import com.google.gson.annotations.SerializedName;

class DirectMessage {

    @SerializedName("created_at")
    public final String created_at;
    /**
     * The id arrives twice: as a number in id and as its decimal string in id_str.
     */
    @SerializedName("id")
    public final long id;
    @SerializedName("id_str")
    public final String id_str;
    @SerializedName("recipient_id")
    public final long recipient_id;
    @SerializedName("recipient_screen_name")
    public final String recipient_screen_name;
    @SerializedName("sender_id")
    public final long sender_id;
    @SerializedName("sender_screen_name")
    public final String sender_screen_name;
    @SerializedName("text")
    public final String text;
        
    public DirectMessage(String created_at, long id, String id_str,
            long recipient_id, String recipient_screen_name, long sender_id,
            String sender_screen_name, String text) {
        super();
        this.created_at = created_at;
        this.id = id;
        this.id_str = id_str;
        this.recipient_id = recipient_id;
        this.recipient_screen_name = recipient_screen_name;
        this.sender_id = sender_id;
        this.sender_screen_name = sender_screen_name;
        this.text = text;
    }

}
