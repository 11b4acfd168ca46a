// Stand-in for the Jira host's projects, issues, custom fields, comments, users and authentication context.
package com.evvelia.atlas.standin;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything lives in memory. The logged-in user is the one of the running request
 * (StandInAuthentication).
 */
public class StandInJira implements CustomFieldManager, ProjectManager, JiraAuthenticationContext, CommentManager, UserManager {
    private final Map<String, Project> projects = new ConcurrentHashMap<String, Project>();
    private final List<CustomField> customFields = new CopyOnWriteArrayList<CustomField>();
    private final Map<String, JiraIssue> issues = new ConcurrentHashMap<String, JiraIssue>();

    /**
     * Each call makes a new user that compares by identity, so two results for "admin" are not
     * equal here, while Jira's ApplicationUser objects compare equal when their keys match.
     */
    public static ApplicationUser user(final String key) {
        return key == null ? null : new ApplicationUser() {
            public String getKey() {
                return key;
            }
        };
    }

    public Project addProject(final long id, final String key) {
        Project project = new Project() {
            public Long getId() {
                return id;
            }

            public String getKey() {
                return key;
            }
        };
        projects.put(key, project);
        return project;
    }

    public CustomField addCustomField(final long id, final String name, final CustomFieldType type) {
        CustomField customField = new CustomField() {
            public String getId() {
                return "customfield_" + id;
            }

            public Long getIdAsLong() {
                return id;
            }

            public String getName() {
                return name;
            }

            public Object getValue(Issue issue) {
                return issue.getCustomFieldValue(this);
            }

            public CustomFieldType getCustomFieldType() {
                return type;
            }
        };
        customFields.add(customField);
        return customField;
    }

    public JiraIssue addIssue(long id, String key, long projectId, String summary, String reporter) {
        JiraIssue issue = new JiraIssue(id, key, projectId, summary, reporter);
        issues.put(key, issue);
        return issue;
    }

    public JiraIssue getIssue(String key) {
        return issues.get(key);
    }

    public List<JiraIssue> getIssues() {
        return new ArrayList<JiraIssue>(issues.values());
    }

    /**
     * An issue: its fields, its custom field values by field id, its status and its comments.
     */
    public static final class JiraIssue implements MutableIssue {
        private final long id;
        private final String key;
        private final long projectId;
        private final String summary;
        private final ApplicationUser reporter;
        private final Timestamp created = new Timestamp(System.currentTimeMillis());
        private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
        private final List<String> comments = new CopyOnWriteArrayList<String>();
        private volatile String statusName = "Open";

        JiraIssue(long id, String key, long projectId, String summary, String reporter) {
            this.id = id;
            this.key = key;
            this.projectId = projectId;
            this.summary = summary;
            this.reporter = user(reporter);
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getSummary() {
            return summary;
        }

        public Long getProjectId() {
            return projectId;
        }

        public ApplicationUser getReporter() {
            return reporter;
        }

        /**
         * Every issue here is unassigned, while Jira returns the assigned user and gives null only
         * for an unassigned issue.
         */
        public ApplicationUser getAssignee() {
            return null;
        }

        public Status getStatus() {
            final String name = statusName;
            return new Status() {
                public SimpleStatus getSimpleStatus() {
                    return new SimpleStatus() {
                        public String getName() {
                            return name;
                        }
                    };
                }
            };
        }

        public void setStatusName(String statusName) {
            this.statusName = statusName;
        }

        public Timestamp getCreated() {
            return created;
        }

        public Object getCustomFieldValue(CustomField customField) {
            return values.get(customField.getId());
        }

        /**
         * The value is stored on the shared issue at once, so every holder of this issue sees it.
         * In Jira a MutableIssue change stays on that object until the issue is updated through
         * the issue service.
         */
        public void setCustomFieldValue(CustomField customField, Object value) {
            if (value == null) {
                values.remove(customField.getId());
            } else {
                values.put(customField.getId(), value);
            }
        }

        public List<String> getComments() {
            return comments;
        }
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<CustomField>(customFields);
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        for (CustomField customField : customFields) {
            if (customField.getId().equals(id)) {
                return customField;
            }
        }
        return null;
    }

    @Override
    public void removeCustomField(CustomField customField) throws RemoveException {
        if (!customFields.remove(customField)) {
            throw new RemoveException("No custom field " + customField.getId());
        }
        for (JiraIssue issue : issues.values()) {
            issue.setCustomFieldValue(customField, null);
        }
    }

    @Override
    public List<Project> getProjectObjects() {
        return new ArrayList<Project>(projects.values());
    }

    @Override
    public Project getProjectObjByKey(String key) {
        return key == null ? null : projects.get(key);
    }

    @Override
    public ApplicationUser getUser() {
        return user(StandInAuthentication.getCurrentUser());
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return getUser();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        StandInAuthentication.setCurrentUser(user == null ? null : user.getKey());
    }

    @Override
    public void clearLoggedInUser() {
        StandInAuthentication.setCurrentUser(null);
    }

    @Override
    public void create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        // Jira's CommentManager.create returns the new Comment, but here nothing is returned. The
        // comment is kept only as "author: body" text on the stored issue with the same key, for
        // example "admin: Done".
        issues.get(issue.getKey()).getComments().add((author == null ? "anonymous" : author.getKey()) + ": " + body);
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return StandInAuthentication.ADMIN.equals(userKey) || StandInAuthentication.USER.equals(userKey) ? user(userKey) : null;
    }
}
