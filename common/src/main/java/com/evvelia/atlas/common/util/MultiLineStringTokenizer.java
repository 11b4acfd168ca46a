/*
 * Splits a string into words, quoted sections, separators, whitespace runs and line ends, reading
 * it one character at a time through a shared cursor. nextToken pulls raw tokens from nextAllToken
 * and skips line-end, space and separator tokens unless the matching return flag is set. The last
 * token's text and type stay in currentToken and currentTokenType for the getters. Each character
 * is classed by the configurable space, separator and quote strings, and a quoted section ends
 * according to the chosen escape style. Setters take effect from the next character classified.
 */
package com.evvelia.atlas.common.util;

import com.atlassian.extras.common.log.Logger;

import javax.annotation.Nonnull;

/**
 * class for extracting tokens from string considering multi line data
 *
 */
public class MultiLineStringTokenizer
{
    private final static Logger.Log log = Logger.getInstance( MultiLineStringTokenizer.class );

    /**
     * types of tokens
     */
    public enum TokenType
    {
        STRING,
        QUOTE,
        SEPARATOR,
        SPACE,
        EOL,
        EOF
    };

    /**
     * Type of quote escaping
     */
    public enum QuoteEscapeType
    {
        BACKSLASH,
        DOUBLE
    }

    /**
     * Input text; currentIndex is the position of the next character to read and may pass the end
     * by one or more after end-of-input reads.
     */
    private StringBuilder storedString;

    private int currentIndex;

    /**
     * With these defaults nextToken skips line ends, whitespace runs and separators, returning
     * only words, quotes and EOF.
     */
    private boolean newLineSignificant = false;
    private boolean returnSeparators = false;
    private boolean returnSpaces = false;
    private boolean includeQuotesInToken = true;

    private String spaceSeparators = " \t";

    /**
     * Both single and double quotes open a quoted token, which is closed only by the same
     * character.
     */
    private String quoteCharacters = "'\"";

    /**
     * Empty by default, so no character counts as a separator until one is set.
     */
    private String tokenSeparators = "";

    /**
     * With DOUBLE, a quote followed at once by the same quote does not close the quoted section.
     */
    QuoteEscapeType quoteEscapeType = QuoteEscapeType.DOUBLE;

    /**
     * current token string value
     */
    private String currentToken;

    /**
     *  type of current token
     */
    private TokenType currentTokenType;

    public MultiLineStringTokenizer( String tokenString )
    {
        storedString = new StringBuilder( tokenString );
        currentIndex = 0;
    }

    /**
     * The loop ends on STRING, QUOTE, EOF or an enabled skippable type; EOF is never skipped, so
     * calls at the end keep returning EOF.
     */
    public TokenType nextToken( )
    {
       boolean tokenCollected = false;
       while( !tokenCollected )
       {
          TokenType tokenType = nextAllToken( );
          if (tokenType == TokenType.EOL && !newLineSignificant)
          {
              continue;
          }
          if (tokenType == TokenType.SPACE && !returnSpaces)
          {
              continue;

          }
          if (tokenType == TokenType.SEPARATOR && !returnSeparators)
          {
              continue;
          }
          tokenCollected = true;
       
       }
       
       return currentTokenType;
        
    }

    /**
     * read next character from stored string
     * @return
     */
    private char readNextChar( )
    {
        char returnCharacter;
        // At the end the index still advances so a following indexBack lands on the same end
        // position; '\0' is the end marker, so a NUL character inside the input also reads as end.
        if ( storedString.length( ) <= currentIndex )
        {
            // end of stored string
            currentIndex ++;
            return  '\0';
        }
        else
        {
            returnCharacter = storedString.charAt( currentIndex ++);
        }

        return  returnCharacter;
    }

    /**
     * index back for one character
     */
    private void indexBack( )
    {
        if ( currentIndex > 0 )
        {
            currentIndex --;
        }
    }

    /**
     * gather all sequence to token except space, separators, eol,  quote
     * @param tokenType
     * @param token
     */
    private void gatherSequenceToken( @Nonnull TokenType tokenType, @Nonnull StringBuilder token )
    {
        // Appends characters while they share the token's class and pushes the first different one
        // back so it starts the next token; for "ab c" the caller reads "a", this adds "b", then
        // the space is pushed back.
        boolean sequenceFinished = false;
        while( ! sequenceFinished )
        {
            char nextChar = readNextChar();
            if ( getStartTokenType( nextChar ) == tokenType )
            {
                token.append( nextChar );
            }
            else
            {
                indexBack();
                sequenceFinished = true;
            }
        }
    }

    /**
     * get start token type
     * @param tokenStart
     * @return
     */
    private TokenType getStartTokenType( char tokenStart )
    {
        // Checks run in this order, so line ends always win and cannot be made separators, and a
        // character listed both as space and as quote counts as space.
        if ( tokenStart == '\0' )
        {
            return TokenType.EOF;
        }
        if ( (tokenStart == '\r') || ( tokenStart == '\n') )
        {
            return  TokenType.EOL;
        }
        if ( spaceSeparators != null && ( spaceSeparators.indexOf( tokenStart ) >= 0 ) )
        {
            return TokenType.SPACE;
        }
        if ( tokenSeparators != null && ( tokenSeparators.indexOf( tokenStart ) >= 0 ) )
        {
            return TokenType.SEPARATOR;
        }
        if ( quoteCharacters != null && (quoteCharacters.indexOf( tokenStart ) >= 0 ))
        {
            return TokenType.QUOTE;
        }

        return TokenType.STRING;
    }

    /**
     * gather quote
     * @param tokenStart
     * @param token
     */
    private void gatherQuote( char tokenStart, StringBuilder token )
    {
        boolean quoteCollected = false;
        // prevChar holds the character read before nextChar, used by the backslash escape check.
        char prevChar = '\0';
        char nextChar = '\0';
        while( !quoteCollected )
        {
            prevChar = nextChar;
            nextChar = readNextChar( );
            if ( getStartTokenType( nextChar ) == TokenType.EOF )
            {
                // unterminated quote: keep what was collected
                return;
            }

            if ( nextChar == tokenStart )
            {
                // ok if previous symbol wasn't escape symbol
                if( this.quoteEscapeType == QuoteEscapeType.BACKSLASH )
                {
                    if( prevChar != '\\' )
                    {
                        quoteCollected = true;
                    }
                }

                if ( this.quoteEscapeType == QuoteEscapeType.DOUBLE )
                {
                   // Peeks one character: if it is the same quote the pair stays open and both
                   // characters are appended, so "a""b" yields inner text a""b; otherwise the
                   // quote closes and the peeked character is pushed back.
                   char checkEscape =  readNextChar();
                   if ( checkEscape != tokenStart )
                   {
                      quoteCollected = true;
                      indexBack();
                   }
                   else
                   {
                      token.append( checkEscape );
                   }
                }

                // Reached after a backslash-escaped quote, which is kept in the token.
                if ( ! quoteCollected )
                {
                    token.append( nextChar );
                }
            }
            else
            {
                token.append( nextChar);
            }

        }
    }

    private TokenType nextAllToken(  )
    {
        StringBuilder token = new StringBuilder( );

        // currentTokenType is set for every raw token, including those nextToken later skips, so
        // it always describes the last one read.
        char tokenStart = readNextChar( );
        currentTokenType = getStartTokenType(tokenStart);
        switch( currentTokenType )
        {
            case EOF:
            {
                currentToken = null;
                break;
            }
            case EOL:
            {
                token.append( tokenStart );
                // "\r\n" merges into one EOL token, while a lone "\r" or "\n" is its own token and
                // "\n\r" gives two.
                if ( tokenStart =='\r' )
                {
                    char checkDoubleEndLine = readNextChar( );
                    if (checkDoubleEndLine =='\n')
                    {
                        token.append( checkDoubleEndLine );
                    }
                    else
                    {
                        indexBack();
                    }
                }
                currentToken = token.toString( );
                break;
            }
            // Whitespace and words are gathered as maximal runs of one class, while each separator
            // is its own token, so ",," gives two SEPARATOR tokens.
            case SPACE:
            case STRING:
            {
                token.append( tokenStart );
                gatherSequenceToken( currentTokenType, token );
                currentToken = token.toString( );
                break;
            }
            case SEPARATOR:
            {
                token.append( tokenStart );
                currentToken = token.toString( );
                break;
            }
            case QUOTE:
            {
                // With quotes included, 'x y' gives the token 'x y'; otherwise x y. An
                // unterminated 'ab still gets a closing quote appended here, giving 'ab'.
                if ( includeQuotesInToken )
                {
                    token.append( tokenStart );
                }
                gatherQuote( tokenStart, token );
                if ( includeQuotesInToken )
                {
                    token.append( tokenStart );
                }
                currentToken = token.toString( );
                break;
            }
        }

        return currentTokenType;
    }

    public boolean isNewLineSignificant( )
    {
        return newLineSignificant;
    }

    public void setNewLineSignificant( boolean newLineSignificant )
    {
        this.newLineSignificant = newLineSignificant;
    }

    public boolean isReturnSeparators( )
    {
        return returnSeparators;
    }

    public void setReturnSeparators( boolean returnSeparators )
    {
        this.returnSeparators = returnSeparators;
    }

    public boolean isReturnSpaces( )
    {
        return returnSpaces;
    }

    public void setReturnSpaces( boolean returnSpaces )
    {
        this.returnSpaces = returnSpaces;
    }

    public String getSpaceSeparators( )
    {
        return spaceSeparators;
    }

    public void setSpaceSeparators( String spaceSeparators )
    {
        this.spaceSeparators = spaceSeparators;
    }

    public String getQuoteCharacters( )
    {
        return quoteCharacters;
    }

    public void setQuoteCharacters( String quoteCharacters )
    {
        this.quoteCharacters = quoteCharacters;
    }

    public String getTokenSeparators( )
    {
        return tokenSeparators;
    }

    public void setTokenSeparators( String tokenSeparators )
    {
        this.tokenSeparators = tokenSeparators;
    }

    public QuoteEscapeType getQuoteEscapeType( )
    {
        return quoteEscapeType;
    }

    public void setQuoteEscapeType( QuoteEscapeType quoteEscapeType )
    {
        this.quoteEscapeType = quoteEscapeType;
    }

    public boolean isIncludeQuotesInToken( )
    {
        return includeQuotesInToken;
    }

    public void setIncludeQuotesInToken( boolean includeQuotesInToken )
    {
        this.includeQuotesInToken = includeQuotesInToken;
    }

    /**
     * Null after EOF has been read.
     */
    public String getCurrentToken( )
    {
        return currentToken;
    }

    public TokenType getCurrentTokenType( )
    {
        return currentTokenType;
    }
}
