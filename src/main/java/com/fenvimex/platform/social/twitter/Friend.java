/*
 * Gson model of one page of a friends list response from FriendService.list, holding the cursors
 * for moving between pages and the users on this page. To fetch the following page, a caller
 * passes next_cursor back as the cursor query parameter. Fields are final, so a page is read-only
 * after parsing.
 */
package com.fenvimex.platform.social.twitter;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class Friend {

    /**
     * Each cursor comes both as a number and as its decimal string. In Twitter's cursoring, a
     * value of 0 marks that there is no page in that direction.
     */
    @SerializedName("previous_cursor")
    public final long previous_cursor;
    @SerializedName("previous_cursor_str")
    public final String previous_cursor_str;
    @SerializedName("next_cursor")
    public final long next_cursor;
    @SerializedName("next_cursor_str")
    public final String next_cursor_str;
    /**
     * The constructor stores the list as given, not a copy, so changes the caller makes to that
     * list show through this object.
     */
    @SerializedName("users")
    public final List<User> users;
 
    /**
     * Parameters are assigned one-to-one to the fields of the same name.
     */
    public Friend(long previous_cursor, String previous_cursor_str,
            long next_cursor, String next_cursor_str, List<User> users) {
        super();
        this.previous_cursor = previous_cursor;
        this.previous_cursor_str = previous_cursor_str;
        this.next_cursor = next_cursor;
        this.next_cursor_str = next_cursor_str;
        this.users = users;
    }


    /**
     * One user profile entry in the page. It is nested static, so it needs no enclosing Friend
     * instance. Every field uses a boxed type, so a key that is absent from the JSON or sent as
     * null stays null instead of becoming false or 0, and callers must check for null before
     * unboxing.
     */
    public static class User {
        
        @SerializedName("contributors_enabled")
        public final Boolean contributors_enabled;
        @SerializedName("created_at")
        public final String created_at;
        @SerializedName("default_profile")
        public final Boolean default_profile;
        @SerializedName("default_profile_image")
        public final Boolean default_profile_image;
        @SerializedName("description")
        public final String description;
        /**
         * The counts are Long. Unboxing a null count, for example assigning followers_count to a
         * long, throws NullPointerException.
         */
        @SerializedName("favourites_count")
        public final Long favourites_count;
        /**
         * Unlike the other flags, this one is typed String, so Gson stores a JSON true as the text
         * "true".
         */
        @SerializedName("follow_request_sent")
        public final String follow_request_sent;
        @SerializedName("followers_count")
        public final Long followers_count;
        @SerializedName("following")
        public final Boolean following;
        @SerializedName("friends_count")
        public final Long friends_count;
        @SerializedName("geo_enabled")
        public final Boolean geo_enabled;
        /**
         * As in the message model, id is numeric and id_str repeats it as a decimal string.
         */
        @SerializedName("id")
        public final Long id;
        @SerializedName("id_str")
        public final String id_str;
        @SerializedName("is_translator")
        public final Boolean is_translator;
        @SerializedName("lang")
        public final String lang;
        @SerializedName("listed_count")
        public final Long listed_count;
        @SerializedName("location")
        public final String location;
        @SerializedName("name")
        public final String name;
        @SerializedName("notifications")
        public final Boolean notifications;
        /**
         * The colour fields keep the server's text unparsed.
         */
        @SerializedName("profile_background_color")
        public final String profile_background_color;
        /**
         * Each image URL comes in a plain variant and an https variant.
         */
        @SerializedName("profile_background_image_url")
        public final String profile_background_image_url;
        @SerializedName("profile_background_image_url_https")
        public final String profile_background_image_url_https;
        @SerializedName("profile_background_tile")
        public final Boolean profile_background_tile;
        @SerializedName("profile_banner_url")
        public final String profile_banner_url;
        @SerializedName("profile_image_url")
        public final String profile_image_url;
        @SerializedName("profile_image_url_https")
        public final String profile_image_url_https;
        @SerializedName("profile_link_color")
        public final String profile_link_color;
        @SerializedName("profile_sidebar_border_color")
        public final String profile_sidebar_border_color;
        @SerializedName("profile_sidebar_fill_color")
        public final String profile_sidebar_fill_color;
        @SerializedName("profile_text_color")
        public final String profile_text_color;
        @SerializedName("profile_use_background_image")
        public final Boolean profile_use_background_image;
        @SerializedName("protected")
        public final Boolean protected_;
        @SerializedName("screen_name")
        public final String screen_name;
        @SerializedName("statuses_count")
        public final Long statuses_count;
        @SerializedName("time_zone")
        public final String time_zone;
        @SerializedName("url")
        public final String url;
        /**
         * Held as a Long like the counts, so the same null check applies before unboxing.
         */
        @SerializedName("utc_offset")
        public final Long utc_offset;
        @SerializedName("verified")
        public final Boolean verified;

        /**
         * Arguments follow the field declaration order one-to-one. Gson fills the fields by their
         * JSON names rather than through this constructor.
         */
        User(Boolean contributors_enabled, String created_at,
                Boolean default_profile, Boolean default_profile_image,
                String description, Long favourites_count,
                String follow_request_sent, Long followers_count,
                Boolean following, Long friends_count, Boolean geo_enabled,
                Long id, String id_str, Boolean is_translator, String lang,
                Long listed_count, String location, String name,
                Boolean notifications, String profile_background_color,
                String profile_background_image_url,
                String profile_background_image_url_https,
                Boolean profile_background_tile, String profile_banner_url,
                String profile_image_url, String profile_image_url_https,
                String profile_link_color, String profile_sidebar_border_color,
                String profile_sidebar_fill_color, String profile_text_color,
                Boolean profile_use_background_image, Boolean protected_,
                String screen_name, Long statuses_count, String time_zone,
                String url, Long utc_offset, Boolean verified) {
            super();
            this.contributors_enabled = contributors_enabled;
            this.created_at = created_at;
            this.default_profile = default_profile;
            this.default_profile_image = default_profile_image;
            this.description = description;
            this.favourites_count = favourites_count;
            this.follow_request_sent = follow_request_sent;
            this.followers_count = followers_count;
            this.following = following;
            this.friends_count = friends_count;
            this.geo_enabled = geo_enabled;
            this.id = id;
            this.id_str = id_str;
            this.is_translator = is_translator;
            this.lang = lang;
            this.listed_count = listed_count;
            this.location = location;
            this.name = name;
            this.notifications = notifications;
            this.profile_background_color = profile_background_color;
            this.profile_background_image_url = profile_background_image_url;
            this.profile_background_image_url_https = profile_background_image_url_https;
            this.profile_background_tile = profile_background_tile;
            this.profile_banner_url = profile_banner_url;
            this.profile_image_url = profile_image_url;
            this.profile_image_url_https = profile_image_url_https;
            this.profile_link_color = profile_link_color;
            this.profile_sidebar_border_color = profile_sidebar_border_color;
            this.profile_sidebar_fill_color = profile_sidebar_fill_color;
            this.profile_text_color = profile_text_color;
            this.profile_use_background_image = profile_use_background_image;
            this.protected_ = protected_;
            this.screen_name = screen_name;
            this.statuses_count = statuses_count;
            this.time_zone = time_zone;
            this.url = url;
            this.utc_offset = utc_offset;
            this.verified = verified;
        }
    }
}
