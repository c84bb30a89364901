package com.dx.mobile.risk.engine;

import java.util.ArrayList;
import java.util.List;

public class AppListConfig {

    public static final List<String> entries = new ArrayList<String>();
}
