/*
 * Reads typed values out of Gson JsonObjects with defaults, and converts Gson trees into plain
 * Java maps, lists and strings. Each extract method returns 0, "" or null when the object is null,
 * the key is missing or the value is JSON null, and wraps any conversion failure in
 * JsonParseException. The transfer methods recurse into each other: transferJsonElementToObject
 * sends objects to transferJsonObjectToMap and arrays to transferJsonArrayToList, and each of
 * those calls back into it for every child. Nested JSON therefore becomes nested LinkedHashMap and
 * ArrayList values, with primitives held as strings. jsonStringToMapDonor parses text and wraps
 * the resulting map in a MapDonor.
 */
package com.evvelia.atlas.common.util;

import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Help Class for Json works this class can find or transfer data between Json and Map or List
 *
 */
public class JsonUtil {

    public static int extractInt( JsonObject json , String key )
            throws JsonParseException
    {
        try
        {
            if ( json == null )
            {
                return 0;
            }
            // A string primitive such as "12" is parsed to 12, but a value that cannot be read as
            // an int, such as "abc" or an object, throws, and the catch below wraps that.
            return json.has( key ) && ! json.get( key ).isJsonNull() ? json.get( key ).getAsInt() : 0;
        }
        catch ( Exception e )
        {
            throw new JsonParseException( "Integer parse failed" , e );
        }
    }

    public static JsonObject extractJson( JsonObject json , String key )
            throws JsonParseException
    {
        try
        {
            if ( json == null )
            {
                return null;
            }
            // getAsJsonObject casts the value, so an array or primitive under the key throws and
            // is rethrown as JsonParseException rather than returning null.
            return json.has( key ) && ! json.get( key ).isJsonNull() ? json.getAsJsonObject( key ) : null;
        }
        catch ( Exception e )
        {
            throw new JsonParseException( "JsonObject parse failed" , e );
        }
    }

    public static long extractLong( JsonObject json , String key )
            throws JsonParseException
    {
        try
        {
            // Of the extractors, only this one also treats a blank key as absent and returns the
            // default.
            if ( json == null || StringUtils.isBlank( key ) )
            {
                return 0l;
            }
            return json.has( key ) && ! json.get( key ).isJsonNull() ? json.get( key ).getAsLong() : 0l;
        }
        catch ( Exception e )
        {
            throw new JsonParseException( "Long parse failed" , e );
        }
    }

    public static String extractString( JsonObject json , String key )
            throws JsonParseException
    {
        try
        {
            if ( json == null )
            {
                return "";
            }
            // A number or boolean comes back as its text, for example true becomes "true"; an
            // object value throws.
            return json.has( key ) && ! json.get( key ).isJsonNull() ? json.get( key ).getAsString() : "";
        }
        catch ( Exception e )
        {
            throw new JsonParseException( "String parse failed" , e );
        }
    }

    /**
     * transfer json element as json object list or map
     * @param jsonElement
     * @return
     */
    public static Object transferJsonElementToObject( final JsonElement jsonElement )
    {
        if ( jsonElement == null || jsonElement.isJsonNull() )
        {
            return null;
        }

        Object resultValue = null;
        if ( jsonElement.isJsonObject() )
        {
            resultValue = transferJsonObjectToMap( jsonElement.getAsJsonObject() );
        }
        else if ( jsonElement.isJsonArray() )
        {
            resultValue = transferJsonArrayToList( jsonElement.getAsJsonArray() );
        }
        else if ( jsonElement.isJsonPrimitive() )
        {
            // Every primitive, including numbers and booleans, is kept as a string, so callers
            // must convert numeric values themselves.
            resultValue = jsonElement.getAsString();
        }

        return resultValue;
    }

    /**
     * transfer json array to list
     * @param jsonArray
     * @return
     */
    public static List<Object> transferJsonArrayToList( final JsonArray jsonArray )
    {
        if ( jsonArray == null )
        {
            return null;
        }

        // JSON nulls become null entries, so the list keeps the array's size and positions.
        List<Object> result = new ArrayList<Object>();
        for ( int i = 0; i < jsonArray.size( ); i++ )
        {
            JsonElement jsonElement = jsonArray.get( i );
            result.add( transferJsonElementToObject( jsonElement ) );
        }

        return result;
    }

    /**
     * transfer json object to map
     * @param jsonObject
     * @return
     */
    public static Map<String, Object> transferJsonObjectToMap( final JsonObject jsonObject )
    {
        if ( jsonObject == null )
        {
            return null;
        }

        // LinkedHashMap keeps the keys in the order the JsonObject iterates them, so output order
        // follows the input.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for ( Map.Entry<String, JsonElement> entrySet : jsonObject.entrySet( ) )
        {
            JsonElement jsonElement = entrySet.getValue( );
            result.put( entrySet.getKey( ) , transferJsonElementToObject( jsonElement ) );
        }

        return result;
    }

    /**
     * read string
     * @param jsonObjectString
     * @return
     */
    public static MapDonor jsonStringToMapDonor( String jsonObjectString )
    {
        try
        {
            JsonParser parser = new JsonParser( );
            // Malformed text throws here and ends in the catch, which returns null instead of
            // propagating.
            JsonElement jsonElement = parser.parse( jsonObjectString );
            // Only a top-level object is accepted; an array or primitive document gives null.
            if ( jsonElement == null || ! jsonElement.isJsonObject( ) )
            {
                return null;
            }
            return new MapDonor( transferJsonObjectToMap( jsonElement.getAsJsonObject( ) ) );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private JsonUtil( )
    {
    }
}
