/*
 * Plain holder for one bold match: wrapped text, inner text and offsets.
 */
package com.mitara.notes.markdown;

public class BoldSpec {
    public String fullConetnt; // **content**
    public String content; // content
    public int start;  
    public int end;
    public int codePointStart;
    public int codePointEnd;
}
