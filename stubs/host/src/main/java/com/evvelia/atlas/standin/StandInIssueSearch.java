// Stand-in for the Jira host's issue search: a Lucene 7 index of the issues, filled by the custom fields'
// own searchers, answering the "cf[id] ~ text" clauses of the JQL the plug-in builds.
package com.evvelia.atlas.standin;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;

/**
 * Clauses are ANDed; "cf[10100] ~ "Device"" matches issues whose field 10100 holds the words of
 * the text in a row. Any user may see every issue.
 */
public class StandInIssueSearch implements SearchService {
    private static final String ISSUE_KEY = "issuekey";
    private static final Pattern CLAUSE = Pattern.compile("cf\\[(\\d+)\\] ~ \"((?:[^\"\\\\]|\\\\.)*)\"");

    private final StandInJira jira;
    private final Map<String, CustomFieldSearcher> searchers = new ConcurrentHashMap<String, CustomFieldSearcher>();
    private final Analyzer analyzer = new StandardAnalyzer();
    private final IndexWriter writer;

    public StandInIssueSearch(StandInJira jira) {
        this.jira = jira;
        try {
            writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(analyzer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Registers the searcher of a custom field, as the host does for each field's configured
     * searcher.
     */
    public void addSearcher(CustomField field, CustomFieldSearcher searcher) {
        searcher.init(field);
        searchers.put(field.getId(), searcher);
    }

    public synchronized void reindex(Issue issue) {
        Document document = new Document();
        document.add(new StringField(ISSUE_KEY, issue.getKey(), Field.Store.YES));
        for (Map.Entry<String, CustomFieldSearcher> searcher : searchers.entrySet()) {
            if (jira.getCustomFieldObject(searcher.getKey()) != null) {
                for (FieldIndexer indexer : searcher.getValue().getSearchInformation().getRelatedIndexers()) {
                    indexer.addIndex(document, issue);
                }
            }
        }
        try {
            writer.updateDocument(new Term(ISSUE_KEY, issue.getKey()), document);
            writer.commit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) {
        BooleanQuery.Builder luceneQuery = new BooleanQuery.Builder();
        // Only clauses of the form cf[id] ~ "text" are read and any other JQL is passed over. A
        // query with none of these clauses builds an empty BooleanQuery, which Lucene matches to
        // no issue, whereas Jira answers an empty where clause with every issue.
        Matcher clause = CLAUSE.matcher(String.valueOf(query.getWhereClause()));
        while (clause.find()) {
            PhraseQuery.Builder phrase = new PhraseQuery.Builder();
            for (String word : words(clause.group(2).replaceAll("\\\\(.)", "$1"))) {
                phrase.add(new Term("customfield_" + clause.group(1), word));
            }
            luceneQuery.add(phrase.build(), BooleanClause.Occur.MUST);
        }
        List<Issue> issues = new ArrayList<Issue>();
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            IndexSearcher indexSearcher = new IndexSearcher(reader);
            // The pager is ignored: every hit comes back, in Lucene's score order, while Jira's
            // search returns only the page that the pager asks for.
            for (ScoreDoc hit : indexSearcher.search(luceneQuery.build(), Integer.MAX_VALUE).scoreDocs) {
                Issue issue = jira.getIssue(indexSearcher.doc(hit.doc).get(ISSUE_KEY));
                if (issue != null) {
                    issues.add(issue);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new SearchResults(issues);
    }

    private List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        try (TokenStream tokens = analyzer.tokenStream("", text)) {
            CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
            tokens.reset();
            while (tokens.incrementToken()) {
                words.add(term.toString());
            }
            tokens.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return words;
    }
}
