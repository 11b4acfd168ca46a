/*
 * Holds the connection settings (base URL, credentials, cron expression and two page-size limits)
 * and moves them to and from key/value parameter stores through the Parameterizable load, save and
 * clear methods. loadFromDonor reads six stored keys. setAcceptorParameters writes those six plus
 * the effective limits, a configured flag and, when a monitor is given, the next scheduled run
 * date. The token constants are the keys used in both directions, so renaming one stops stored
 * settings from being read back.
 */
package com.evvelia.atlas.common.model;

import com.evvelia.atlas.common.manager.D42DataUpdaterMonitor;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.Date;

import javax.annotation.Nonnull;

public class D42ConnectionInfo implements Parameterizable {
    public static final String TOKEN_BASE_URL = "baseUrl";
    public static final String TOKEN_USERNAME = "username";
    public static final String TOKEN_PASSWORD = "password";
    public static final String TOKEN_CRON = "cron";
    public static final String TOKEN_NEXT_UPDATE_DATE = "nextUpdate";
    public static final String TOKEN_CONFIGURED = "configured";
    public static final String TOKEN_LIMIT = "limit";
    public static final String TOKEN_DEFAULT_LIMIT = "defaultLimit";
    /**
     * Fallback returned by getDefaultLimit when the stored limit is zero or negative.
     */
    public static final int DEFAULT_LIMIT = 1000;
    public static final String TOKEN_SELECT_LIMIT = "selectLimit";
    public static final String TOKEN_SELECT_DEFAULT_LIMIT = "selectDefaultLimit";
    /**
     * Fallback for getSelectDefaultLimit; D42DataHelper also starts its page size from this value
     * when no settings are available.
     */
    public static final int SELECT_DEFAULT_LIMIT = 50;

    private String baseUrl;
    private String username;
    private String password;
    private String cron;

    /**
     * Both limits stay 0 until loaded or set, and any value of 0 or below means "use the default".
     */
    private int limit;
    private int selectLimit;

    /**
     * With a null donor every string stays null and both limits stay 0, so isConfigured is false
     * and both limit getters return their defaults.
     */
    public D42ConnectionInfo(ParameterDonor params) {
        if (params != null) {
            loadFromDonor(params);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public int getLimit() {
        return limit;
    }

    public int getDefaultLimit() {
        // Example: a limit of 0 or -5 yields 1000, while a limit of 200 yields 200.
        if (limit > 0) {
            return limit;
        }
        return DEFAULT_LIMIT;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public int getSelectDefaultLimit() {
        if (selectLimit > 0) {
            return selectLimit;
        }
        return SELECT_DEFAULT_LIMIT;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isConfigured() {
        // Only base URL, username and password are checked; cron and the limits play no part.
        return ObjectUtils.isObjectsNotNull(baseUrl, username, password);
    }

    @Override
    public String toString() {
        // The password is replaced by asterisks whenever it is set, so its value never appears in
        // this string.
        return "D42ConnectionInfo [baseUrl=" + baseUrl + ", username=" + username + ", password=" + (password != null ? "****" : null) + ", type=]";
    }

    @Override
    public void saveToAcceptor(final @Nonnull ParameterAcceptor output) {
        // Passing no monitor leaves the next-update date out of the output.
        setAcceptorParameters(output, null);
    }

    @Override
    public void loadFromDonor(final @Nonnull ParameterDonor input) {
        // Only these six keys are read; defaultLimit, selectDefaultLimit, nextUpdate and
        // configured are written by setAcceptorParameters but never read back.
        baseUrl = ObjectUtils.stringValue(input.get(TOKEN_BASE_URL));
        username = ObjectUtils.stringValue(input.get(TOKEN_USERNAME));
        password = ObjectUtils.stringValue(input.get(TOKEN_PASSWORD));
        cron = ObjectUtils.stringValue(input.get(TOKEN_CRON));
        limit = ObjectUtils.intValue(input.get(TOKEN_LIMIT));
        selectLimit = ObjectUtils.intValue(input.get(TOKEN_SELECT_LIMIT));
    }

    public void setAcceptorParameters(final @Nonnull ParameterAcceptor output, D42DataUpdaterMonitor monitor) {
        output.addParameter(TOKEN_BASE_URL, getBaseUrl());
        output.addParameter(TOKEN_USERNAME, getUsername());
        output.addParameter(TOKEN_PASSWORD, getPassword());
        output.addParameter(TOKEN_CRON, getCron());
        output.addParameter(TOKEN_LIMIT, getLimit());
        // Both the raw and the effective limit are written, so a reader can tell an unset limit
        // (0) from the fallback value 1000 it resolves to.
        output.addParameter(TOKEN_DEFAULT_LIMIT, getDefaultLimit());
        output.addParameter(TOKEN_SELECT_LIMIT, getSelectLimit());
        output.addParameter(TOKEN_SELECT_DEFAULT_LIMIT, getSelectDefaultLimit());
        if (monitor != null) {
            Date nextUpdateDate = null;
            try {
                // A D42Exception from the monitor is swallowed and the date stays null; the
                // nextUpdate key is still written with whatever formatDate returns for null.
                nextUpdateDate = monitor.getNextFireDate();
            } catch (D42Exception e) {
            }
            output.addParameter(TOKEN_NEXT_UPDATE_DATE, ObjectUtils.formatDate(nextUpdateDate));
        }
        // Written whether or not a monitor was given.
        output.addParameter(TOKEN_CONFIGURED, isConfigured());
    }

    @Override
    public void clear(final ParameterAcceptor output) {
        // Removes the eight limit and connection keys, but not nextUpdate or configured, which
        // setAcceptorParameters may also have written.
        output.removeParameter(TOKEN_BASE_URL);
        output.removeParameter(TOKEN_USERNAME);
        output.removeParameter(TOKEN_PASSWORD);
        output.removeParameter(TOKEN_CRON);
        output.removeParameter(TOKEN_LIMIT);
        output.removeParameter(TOKEN_DEFAULT_LIMIT);
        output.removeParameter(TOKEN_SELECT_LIMIT);
        output.removeParameter(TOKEN_SELECT_DEFAULT_LIMIT);
    }
}
