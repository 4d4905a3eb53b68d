package com.jallabex;

import java.util.ArrayList;

/** The etags of one upload's parts, in part order, for the request that finalizes it. */
public class EtagsObject {
    public String id;
    public ArrayList<String> etags;

    public EtagsObject(String id, ArrayList<String> etags) {
        this.id = id;
        this.etags = etags;
    }
}
