// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {
    SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager);
}
