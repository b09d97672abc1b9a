/*
 * Implements the project's email operations on the AWS SDK v1 SES client, which is built either
 * lazily or eagerly from explicit keys. sendEmail maps a project EmailMessage field by field onto
 * an SDK SendEmailRequest, sends it and returns the service message ID, passing any failure
 * through the exception normalizer. Bulk sending and every template operation throw
 * UnsupportedOperationException without touching the client. Bounce and complaint queries
 * initialize the client and then return empty lists.
 */
package com.dalvinia.cloud.abstraction.v1;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.amazonaws.services.simpleemail.model.SendEmailResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.BaseAwsAdapter;
import com.dalvinia.cloud.abstraction.SesOperations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * AWS SDK v1 based implementation of SesOperations.
 * Provides Amazon Simple Email Service operations using the AWS SDK v1.
 *
 */
public class SesV1Adapter extends BaseAwsAdapter implements SesOperations {

    /**
     * Null until initialize or the key-based constructor builds it; cleanup shuts it down and
     * resets it to null.
     */
    private AmazonSimpleEmailService sesClient;
    private final AwsExceptionNormalizer exceptionNormalizer;
    private final String region;
    /**
     * When the key-based constructor sets these, initialize uses the static keys instead of the
     * default credential provider chain.
     */
    private AWSCredentials credentials;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SesV1Adapter() {
        // Defaults to us-east-1 with no explicit credentials.
        this("us-east-1");
    }

    public SesV1Adapter(String region) {
        this.region = region;
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
    }

    public SesV1Adapter(String accessKey, String secretKey, String region) {
        this.region = region;
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
        this.credentials = new BasicAWSCredentials(accessKey, secretKey);
        // Because the client is built here, the null check in initialize later skips its own
        // build.
        this.sesClient = AmazonSimpleEmailServiceClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withRegion(region)
                .build();
    }

    @Override
    protected void initialize() {
        // Reuses any client already built, so repeated initialization creates only one client.
        if (sesClient == null) {
            this.sesClient = AmazonSimpleEmailServiceClientBuilder.standard()
                    .withCredentials(credentials != null
                            ? new AWSStaticCredentialsProvider(credentials)
                            : DefaultAWSCredentialsProviderChain.getInstance())
                    .withRegion(region)
                    .build();
        }
    }

    @Override
    protected void cleanup() {
        if (sesClient != null) {
            sesClient.shutdown();
            // Nulling the field allows a later initialize to build a fresh client.
            sesClient = null;
        }
    }

    @Override
    public String getServiceName() {
        return "SES";
    }

    @Override
    public String getSdkVersion() {
        return "1.12.791";
    }

    @Override
    public boolean isHealthy() {
        try {
            ensureInitialized();
            // Reading the send quota needs valid credentials and network access. Any exception,
            // including one from initialization, becomes false.
            sesClient.getSendQuota(); // Simple operation to test connectivity
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String sendEmail(EmailMessage email) {
        ensureInitialized();
        try {
            // The from address becomes the SDK source address unchanged.
            SendEmailRequest request = new SendEmailRequest()
                    .withSource(email.getFrom());

            // Set destination
            Destination destination = new Destination();
            // Null or empty recipient lists are left out rather than sent as empty lists; if all
            // three are empty, the destination carries no addresses.
            if (email.getTo() != null && !email.getTo().isEmpty()) {
                destination.withToAddresses(email.getTo());
            }
            if (email.getCc() != null && !email.getCc().isEmpty()) {
                destination.withCcAddresses(email.getCc());
            }
            if (email.getBcc() != null && !email.getBcc().isEmpty()) {
                destination.withBccAddresses(email.getBcc());
            }
            request.withDestination(destination);

            // Set reply-to addresses
            if (email.getReplyTo() != null && !email.getReplyTo().isEmpty()) {
                request.withReplyToAddresses(email.getReplyTo());
            }

            // Set message content
            Message message = new Message();
            // The same charset is used for the subject and both body parts, and the subject is set
            // even when it is null.
            message.withSubject(new Content(email.getSubject()).withCharset(email.getCharset()));

            Body body = new Body();
            // The text and HTML parts are each optional: giving both sends a message with both
            // alternatives, and giving neither sends an empty body.
            if (email.getBody() != null) {
                if (email.getBody().getText() != null) {
                    body.withText(new Content(email.getBody().getText()).withCharset(email.getCharset()));
                }
                if (email.getBody().getHtml() != null) {
                    body.withHtml(new Content(email.getBody().getHtml()).withCharset(email.getCharset()));
                }
            }

            message.withBody(body);
            request.withMessage(message);

            SendEmailResult result = sesClient.sendEmail(request);
            // Returns the ID that SES assigns to the accepted message.
            return result.getMessageId();

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    /**
     * Fails immediately, whatever the arguments, without initializing the client.
     */
    @Override
    public BulkEmailResult sendBulkEmail(String templateName, List<BulkEmailDestination> destinations, Map<String, Object> defaultTemplateData) {
        // Bulk email is not supported by this SDK v1 adapter
        throw new UnsupportedOperationException(
            "Bulk email functionality requires AWS SDK v2. " +
            "Use sendEmail() method for individual email sending with this AWS SDK version.");
    }

    /**
     * Template creation fails the same way before any client use, and update, delete and list
     * below behave identically.
     */
    @Override
    public void createTemplate(EmailTemplate template) {
        // Email templates are not supported by this SDK v1 adapter
        throw new UnsupportedOperationException(
            "Email template functionality requires newer AWS SDK version. " +
            "This feature is not available with the current AWS SDK v1.");
    }

    @Override
    public void updateTemplate(EmailTemplate template) {
        // Email templates are not supported by this SDK v1 adapter
        throw new UnsupportedOperationException(
            "Email template functionality requires newer AWS SDK version. " +
            "This feature is not available with the current AWS SDK v1.");
    }

    @Override
    public void deleteTemplate(String templateName) {
        // Email templates are not supported by this SDK v1 adapter
        throw new UnsupportedOperationException(
            "Email template functionality requires newer AWS SDK version. " +
            "This feature is not available with the current AWS SDK v1.");
    }

    @Override
    public List<EmailTemplateMetadata> listTemplates(int maxItems, String nextToken) {
        // Email templates are not supported by this SDK v1 adapter
        throw new UnsupportedOperationException(
            "Email template functionality requires newer AWS SDK version. " +
            "This feature is not available with the current AWS SDK v1.");
    }

    @Override
    public List<Bounce> getBounces(Instant since, List<String> messageIds) {
        // Bounce tracking is not implemented; always returns an empty list
        ensureInitialized();
        // Returns a new mutable list on each call; since and messageIds are ignored.
        List<Bounce> bounces = new ArrayList<>();
        return bounces;
    }

    @Override
    public List<Complaint> getComplaints(Instant since, List<String> messageIds) {
        // Complaint tracking is not implemented; always returns an empty list
        ensureInitialized();
        // Behaves like the bounce query: the arguments are ignored and a new empty list is
        // returned.
        List<Complaint> complaints = new ArrayList<>();
        return complaints;
    }

    // Helper methods

    private Instant convertDate(Date date) {
        // A null date maps to null instead of throwing.
        return date != null ? date.toInstant() : null;
    }
}
