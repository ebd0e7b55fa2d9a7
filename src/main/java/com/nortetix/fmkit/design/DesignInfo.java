/*
 * Builds, once when the class loads, a fixed map from category name to the names of FileMaker's
 * built-in calculation functions. The add helper turns each category's space-separated string into
 * an unmodifiable list, and getFunctions hands out a read-only view of the map. Nothing in the
 * class changes the map after the static block has run.
 */
package com.nortetix.fmkit.design;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What FileMaker itself defines: the names of its built-in calculation functions, by category.
 * A plug-in function may not take one of these names.
 */
public class DesignInfo {
    /**
     * LinkedHashMap keeps the categories in the order the static block adds them, so getFunctions
     * returns them in that same order.
     */
    private static final Map<String, List<String>> FUNCTIONS = new LinkedHashMap<>();

    /**
     * The names are split on single spaces: a double space or a leading space would put an empty
     * name in the list. Adding a category a second time replaces its earlier list.
     */
    private static void add(String category, String names) {
        FUNCTIONS.put(category, Collections.unmodifiableList(Arrays.asList(names.split(" "))));
    }

    static {
        // The pieces are joined with "+", so each piece must end in a space, or the last name of
        // one piece and the first name of the next run together into one name.
        add("Text", "Char Code Exact Filter FilterValues GetAsCSS GetAsDate GetAsNumber GetAsSVG GetAsText GetAsTime "
                + "GetAsTimestamp GetAsURLEncoded GetValue Hiragana KanaHankaku KanaZenkaku KanjiNumeral Katakana Left "
                + "LeftValues LeftWords Length Lower Middle MiddleValues MiddleWords NumToJText PatternCount Position "
                + "Proper Quote Replace Right RightValues RightWords RomanHankaku RomanZenkaku SerialIncrement Substitute "
                + "Trim TrimAll Upper ValueCount WordCount SortValues UniqueValues TextColor TextColorRemove TextFont "
                + "TextFontRemove TextFormatRemove TextSize TextSizeRemove TextStyleAdd TextStyleRemove RGB");
        add("Number", "Abs Ceiling Combination Div Exp Factorial Floor Int Lg Ln Log Mod Random Round SetPrecision Sign "
                + "Sqrt Truncate");
        add("Date", "Date Day DayName DayNameJ DayOfWeek DayOfYear Month MonthName MonthNameJ WeekOfYear WeekOfYearFiscal "
                + "Year YearName");
        add("Time", "Hour Minute Seconds Time");
        add("Timestamp", "Timestamp");
        add("Container", "Base64Decode Base64Encode Base64EncodeRFC CryptAuthCode CryptDecrypt CryptDecryptBase64 "
                + "CryptDigest CryptEncrypt CryptEncryptBase64 CryptGenerateSignature CryptVerifySignature GetContainerAttribute "
                + "GetHeight GetThumbnail GetWidth HexDecode HexEncode TextDecode TextEncode VerifyContainer");
        add("JSON", "JSONDeleteElement JSONFormatElements JSONGetElement JSONGetElementType JSONListKeys JSONListValues "
                + "JSONSetElement");
        add("Aggregate", "Average Count List Max Min StDev StDevP Sum Variance VarianceP");
        add("Summary", "GetSummary");
        add("Repeating", "Extend GetRepetition Last");
        add("Financial", "FV NPV PMT PV");
        add("Trigonometric", "Acos Asin Atan Cos Degrees Pi Radians Sin Tan");
        add("Logical", "Case Choose Evaluate EvaluationError ExecuteSQL Get GetAsBoolean GetField GetFieldName GetLayoutObjectAttribute "
                + "GetNthRecord If IsEmpty IsValid IsValidExpression Let Lookup LookupNext Self While");
        add("Design", "DatabaseNames FieldBounds FieldComment FieldIDs FieldNames FieldRepetitions FieldStyle FieldType "
                + "GetNextSerialValue LayoutIDs LayoutNames LayoutObjectNames RelationInfo ScriptIDs ScriptNames TableIDs "
                + "TableNames ValueListIDs ValueListItems ValueListNames WindowNames");
        add("Miscellaneous", "GetSensor Location LocationValues RangeAlign");
    }

    /** Category name to the function names of that category. */
    public static Map<String, List<String>> getFunctions() {
        // The view is rebuilt on each call; because the lists inside are unmodifiable too, callers
        // can change neither the categories nor the names.
        return Collections.unmodifiableMap(FUNCTIONS);
    }
}
