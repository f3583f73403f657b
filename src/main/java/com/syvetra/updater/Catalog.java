/*
 * Holds a parsed catalog: its solution fields and its Sigfile entries.
 */
package com.syvetra.updater;

import java.util.ArrayList;

public class Catalog{
    public int solutionId;
    public String solutionName;
    public String solutionLabel;

    public ArrayList <Sigfile> sigfiles;
}
