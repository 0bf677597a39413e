// Stand-in for the Facebook SDK's SessionDefaultAudience: who sees what a publish permission posts.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
