/*
 * Holds the store's base web address as one static field.
 */
package com.galvivel.wearstore;

public class Const {
   public static String BASE_URL = "https://store.example/wearstore/";
}
