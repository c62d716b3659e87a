/*
 * Reads a named asset from the context's AssetManager whole into a string; an empty asset gives
 * "", and a missing one throws IOException to the caller.
 */
package com.norriria.usrcck.util;

import android.content.Context;

import java.io.IOException;
import java.util.Scanner;

/**
 * DESCRIPTION: assets 读取工具
 */
public class AssetsUtils {

    /**
     * The whole asset as UTF-8 text.
     */
    public static String readAssetsString(Context context, String name) throws IOException {
        try (Scanner scanner = new Scanner(context.getAssets().open(name), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
