package com.ralrodex.birdlasser.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A section class used to display child and header data. Any list displaying data
 * that is part of a section meaning each section has a list of associated data
 * (children) are managed using this generic class.
 */
public class Section<SH, SC> {

  private SH header;
  private List<SC> children;

  /**
   * Accepts only an ArrayList. Children stay null until this is called.
   */
  public void setChildren(ArrayList<SC> children) {
    this.children = children;
  }

  public void setHeader(SH header) {
    this.header = header;
  }

  public SH getHeader() {
    return header;
  }

  public List<SC> getChildren() {
    return children;
  }
}
