/*
 * Declares an empty public class with no fields or methods.
 */
package com.ads.commonmanagers;

public /* synthetic */ class AdImpressionData_$$ExternalSynthetic0 {
}
