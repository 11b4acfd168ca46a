/*
 * Parses a string of integer ids in any bracket or delimiter format into a list of at most ten
 * Integers, returning an empty list for null, "{NULL}" or "[]".
 */
package com.evvelia.atlas.common.util;

import com.atlassian.extras.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ValuesHelper 
{

    public static Logger.Log log = Logger.getInstance(ValuesHelper.class);
    private static final int MAX_MULTIREF_VALUE_LENGTH = 253;
    private static final int MAX_MULTIREF_PARAMS_PER_CI = 10;

    public static List<Integer> getIdsListFromString(String ids)
    {
       List<Integer> result = new ArrayList<Integer>();
       
       if (ids == null || ids.equalsIgnoreCase( "{NULL}" ) || ids.equalsIgnoreCase( "[]" ))
       {
           return result;
       }
       
       // Over 253 characters, braces are stripped first; only if it is still too long is it cut to
       // 253 and any trailing digits dropped, so an id split by the cut is not kept.
       if ( ids.length( ) >  MAX_MULTIREF_VALUE_LENGTH )
       {
           ids = ids.replaceAll( "[\\{\\}]","" ).trim( );
           // truncate only if still too long after stripping, dropping the cut-off id
           if ( ids.length( ) > MAX_MULTIREF_VALUE_LENGTH )
           {
               ids = ids.substring( 0,MAX_MULTIREF_VALUE_LENGTH);
               ids = ids.replaceAll( "\\d+$", "" );
           }
       }
       
       // Each run of non-digits becomes one space, so "[1, 22,3]" gives 1, 22 and 3 and "-5" gives
       // 5. An all-non-digit string yields one empty piece, which fails to parse, is printed and
       // skipped.
       String[ ] array = ids.replaceAll( "\\D+" , " " ).trim( ).split( " " );
       for ( String idString : array )
       {
           try
           {
              // Stops once ten ids are collected; later ids are ignored.
              if ( result.size( ) >= MAX_MULTIREF_PARAMS_PER_CI )
              {
                  return result;
              }
              result.add( new Integer( idString ) );
           }
           catch ( NumberFormatException ex )
           {
               ex.printStackTrace(); 
           }
       }
       return result;
    }

}
