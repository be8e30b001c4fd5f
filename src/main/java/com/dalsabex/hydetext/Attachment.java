/*
 * Plain holder for one attachment's URL, file type and file name.
 */
package com.dalsabex.hydetext;

class Attachment {
    public String url;
    public String filetype;
    public String filename;
}
