/*
 * Assembles a cloud notification for one event type. A fluent builder fills an ISEventData with
 * category, severity, subject, content and context, and build returns that same object. Subject
 * and content text come from the NotificationMessageResource bundle and are formatted with
 * MessageFormat. The key is "SUBJECT_" or "CONTENT_" plus the event constant name, unless the
 * caller passes an explicit key. The getters escape XML, and getBodyContentAsJson wraps the
 * escaped content and the context as JSON.
 */
package com.zallador.app.tn.eda;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.is.alert.AlertConstants.Severity;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.mime.BundleUtil;
import com.wm.app.tn.util.B2BCloud;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

@B2BCloud
public final class ISNotificationBuilder {
	private ISEventData eventData;
	private ISNotificationBuilder() { }

	public static ISNotificationBuilder forEventType(EventTypes eventTypes) {
		ISNotificationBuilder builder = new ISNotificationBuilder();
		// ISEventData is an inner class, so it must be created through an outer builder instance.
		builder.eventData = builder.new ISEventData(eventTypes);
		return builder;
	}

	public ISNotificationBuilder withCategory(String category) {
		this.eventData.setCategory(category);
		return this;
    }

	public ISNotificationBuilder withSeverity(Severity severity) {
		this.eventData.setSeverity(severity);
        return this;
     }

	public ISNotificationBuilder withSubjectParam(Object ...params) {
		this.eventData.setSubjectParam(params);
		return this;
	}

	public ISNotificationBuilder withSubjectKeyParam(String key, Object ...params) {
		this.eventData.setSubjectKeyParam(key,params);
		return this;
	}

	public ISNotificationBuilder withContentParam(Object ...params) {
		this.eventData.setContentParam(params);
		return this;
	}
	public ISNotificationBuilder withContentKeyParam(String key, Object ...params) {
		this.eventData.setContentKeyParam(key,params);
		return this;
	}

	public ISNotificationBuilder withContext(String name, String id) {
		this.eventData.setContext(name,id);
		return this;
	}

	/**
	 * Returns the live object, not a copy, so with* calls made after build still change what the
	 * caller holds.
	 */
	public ISEventData build(){
		return this.eventData;
	}

	class ISEventData {

		private String category;
		private Severity severity;
		private String subject;
		private String content;
		private Context context;
		private EventTypes eventTypes;

		public ISEventData(EventTypes type) {
			this.eventTypes = type;
		}
		public String getCategory() {
			return category;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public Severity getSeverity() {
			return severity;
		}
		public void setSeverity(Severity severity) {
			this.severity = severity;
		}
		public String getSubject() {
			return StringEscapeUtils.escapeXml(subject);
		}
		public void setSubjectParam(Object ...params) {
			// For EnqueuedDocumentEventType the key is "SUBJECT_EnqueuedDocumentEventType", and
			// params fill the pattern's {0}, {1} in order.
			this.subject = formatMessage("SUBJECT_"+this.eventTypes.name(),params);
		}

		public void setSubjectKeyParam(String key, Object ...params) {
			this.subject = formatMessage(key,params);
		}

		public String getContent() {
			return StringEscapeUtils.escapeXml(content);
		}
		public void setContentParam(Object ...params) {
			this.content = formatMessage("CONTENT_"+this.eventTypes.name(),params);
		}

		public void setContentKeyParam(String key, Object ...params) {
			this.content = formatMessage(key,params);
		}
		
		/**
		 * Returns "" when content is null or empty, and also when serialization fails after
		 * logging the error. Content is XML-escaped before JSON encoding, so "A & B" is sent as "A
		 * &amp; B". The "context" key is added only when a context was set.
		 */
		public String getBodyContentAsJson() {
			if (Objects.nonNull(getContent()) && getContent().length() >=1) {
				try {
					final ObjectMapper mapper = new ObjectMapper();
					return mapper.writeValueAsString(new HashMap<String, Object>() {{
						put("message", getContent());
						if (Objects.nonNull(getContext())) {
							put("context", getContext());
						}
					}});
				} catch (JsonProcessingException e) {
					SystemLog2.logError(e);
				}
			}
			return "";
		}
		public Context getContext() {
			return context;
		}
		public void setContext(String name,String id) {
			this.context = new Context(name,id);
		}

		/**
		 * A key missing from the bundle makes getString throw MissingResourceException. In the
		 * pattern, single quotes are MessageFormat quoting characters, not literal text.
		 */
		private String formatMessage(String key, Object ...params) {
			ResourceBundle bundle = BundleUtil.getBundle("com.zallador.app.tn.eda.resources.NotificationMessageResource");
			return MessageFormat.format(bundle.getString(key),params);

		}

		class Context {
			private String name;
			private String id;

			public Context() {}
			public Context(String name, String id) {
				this.name = name;
				this.id = id;
			}
			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}


		}


	}

}
