/*
 * Static conversions from arbitrary objects to strings, numbers, booleans, enums and dates, each
 * falling back to a default or null instead of throwing, plus string joining and flattening of
 * multi-valued parameter maps. Most conversions go through toString, so the Long 5 and the String
 * "5" both give 5. formatDate and dateValue share one SimpleDateFormat and are both synchronized
 * on the class.
 */
package com.evvelia.atlas.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ObjectUtils
{
    /**
     * SimpleDateFormat keeps mutable state, which is why both methods using it are synchronized.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    public static final String DEFAULT_STRING = "";

    public static final long DEFAULT_LONG = 0l;

    public static final int DEFAULT_INT = 0;

    public static boolean isObjectsNotNull( Object... objs)
    {
        for ( Object obj: objs )
        {
            if ( obj == null )
            {
                return false;
            }
        }

        // Also true for an empty argument list.
        return true;
    }

    public static String stringValue( Object obj )
    {
        return obj != null ? obj.toString( ) : null;
    }

    public static long longValue( Object obj )
    {
        return longValue( obj, DEFAULT_LONG );
    }

    public static long longValue( Object obj, long defaultValue )
    {
        if ( obj == null )
        {
            return defaultValue;
        }
        try
        {
            // Only plain integer text parses; a Double 3.0 gives "3.0" and so falls back to the
            // default.
            return Long.parseLong( obj.toString( ) );
        }
        catch ( NumberFormatException ex )
        {
            return defaultValue;
        }
    }

    public static int intValue( Object obj )
    {
        return intValue( obj, DEFAULT_INT );
    }

    public static int intValue( Object obj, int defaultValue )
    {
        if ( obj == null )
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt( obj.toString( ) );
        }
        catch ( NumberFormatException ex )
        {
            return defaultValue;
        }
    }

    public static boolean booleanValue( Object obj, boolean defaultValue )
    {
        // Only "true" in any letter case gives true; "yes" or "1" give false, not the default.
        return obj != null ?
                Boolean.parseBoolean( obj.toString( ) ) :
                    defaultValue;
    }

    public static <T extends Enum< T >> T enumValue( final Object obj, Class<T> enumType, T defaultValue )
    {
        try
        {
            // The name must match a constant exactly, case included; a null obj throws inside the
            // try and gives the default.
            return Enum.valueOf( enumType , obj.toString( ) );
        }
        catch( Exception e )
        {
            return defaultValue;
        }
    }

    public static synchronized String formatDate( Date date )
    {
        if ( date == null )
        {
            return null;
        }

        return dateFormat.format( date );
    }

    public static synchronized Date dateValue( Object obj )
    {
        try
        {
            // A null or unparsable value gives null.
            return dateFormat.parse( obj.toString( ) );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    public static String stringJoin( String separator, Collection<String> collection )
    {
        StringBuilder result = new StringBuilder( );
        boolean start = true;
        // The separator goes only between items, so an empty collection gives "" and ["a","b"]
        // with "," gives "a,b"; a null entry is appended as "null".
        for ( String data: collection )
        {
            if ( start )
            {
                start = false;
            }
            else
            {
                result.append( separator );
            }
            result.append( data );
        }

        return result.toString( );
    }

    public static String stringJoin( String separator, String[ ] array )
    {
        return stringJoin( separator, Arrays.asList( array ) );
    }

    public static Map<String, String> flatten( Map<String, String[ ]> parameters )
    {
        if ( parameters == null )
        {
            return null;
        }

        Map<String, String> result = new LinkedHashMap<String, String>( );
        // Keeps only the first value per key and omits keys whose array is null or empty, so
        // {a:[x,y], b:[]} gives {a:x}.
        for ( String key: parameters.keySet( ) )
        {
            String[ ] multipleValues = parameters.get( key );
            if ( multipleValues != null && multipleValues.length > 0 )
            {
                result.put( key , multipleValues[0] );
            }
        }

        return result;
    }

    public static String flattenObjectStringArray( Object obj )
    {
        String result = null;
        if ( obj != null )
        {
            if( obj instanceof String[ ] )
            {
                final String[ ] stringArray = ( String[ ] ) obj;
                if ( stringArray.length > 0 )
                {
                    result = stringArray[0];
                }
                else
                {
                    result = null;
                }
            }
            else
            {
                result = obj.toString( );
            }
        }

        // A blank result, such as a whitespace-only string or first array element, becomes null.
        if ( StringUtils.isBlank( result ) )
        {
            result = null;
        }
        return result;
    }

    public static Map<String, Object> convertMapToStringMap( Map<?,?> input )
    {
        Map<String, Object> stringMapOutput = new LinkedHashMap<String, Object>( );
        for ( Object mapKeyObject : input.keySet() )
        {
            // Keys become their toString, so Integer 1 and "1" collide and the later one in
            // iteration order wins.
            stringMapOutput.put( mapKeyObject.toString(), input.get( mapKeyObject ) );
        }

        return stringMapOutput;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private ObjectUtils( )
    {
    }

}
