/*
 * Adapts a provider-neutral CloudWatch interface onto the AWS SDK v1 client: each operation turns
 * the caller's model objects into SDK request objects, makes one or more client calls, and maps
 * SDK results back into the caller's types. Every metric and alarm operation first calls
 * ensureInitialized. Any exception is routed through the v1 exception normalizer, and whatever it
 * returns is rethrown. The client is built eagerly by the three-argument constructor or otherwise
 * in initialize, and cleanup shuts it down and clears the field. List-style calls follow NextToken
 * paging until no token comes back, and the dashboard methods always throw
 * UnsupportedOperationException.
 */
package com.dalvinia.cloud.abstraction.v1;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.DeleteAlarmsRequest;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmHistoryRequest;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmHistoryResult;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsRequest;
import com.amazonaws.services.cloudwatch.model.DescribeAlarmsResult;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricAlarmRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.BaseAwsAdapter;
import com.dalvinia.cloud.abstraction.CloudWatchOperations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AWS SDK v1 implementation of CloudWatch operations.
 */
public class CloudWatchV1Adapter extends BaseAwsAdapter implements CloudWatchOperations {
    
    /**
     * Turns any SDK or runtime exception caught in the operations into the exception type those
     * operations throw; set once in each constructor.
     */
    private final AwsExceptionNormalizer exceptionNormalizer;
    /**
     * Null until the three-argument constructor or initialize builds it, and null again after
     * cleanup; every operation dereferences it right after ensureInitialized.
     */
    private AmazonCloudWatch cloudWatchClient;
    /**
     * Fixed at construction and used for every client this adapter builds, including one rebuilt
     * after cleanup.
     */
    private final String region;
    /**
     * Set only by the three-argument constructor; while it is null, initialize uses the default
     * credentials provider chain instead of static keys.
     */
    private AWSCredentials credentials;
    
    /**
     * Delegates with the us-east-1 region; credentials stay null, so the client built later
     * resolves credentials through the default chain.
     */
    public CloudWatchV1Adapter() {
        this("us-east-1");
    }
    
    /**
     * Leaves the client unbuilt; it is only created when initialize runs.
     */
    public CloudWatchV1Adapter(String region) {
        super();
        this.region = region;
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
    }
    
    /**
     * Builds the client at once with static keys, so a later initialize finds a non-null client
     * and builds nothing.
     */
    public CloudWatchV1Adapter(String accessKey, String secretKey, String region) {
        super();
        this.region = region;
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
        
        this.credentials = new BasicAWSCredentials(accessKey, secretKey);
        this.cloudWatchClient = AmazonCloudWatchClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(credentials))
            .withRegion(region)
            .build();
    }
    
    @Override
    protected void initialize() {
        // The null check makes repeated initialize calls no-ops and keeps an existing client;
        // static keys, when present, take precedence over the default chain.
        if (cloudWatchClient == null) {
            this.cloudWatchClient = AmazonCloudWatchClientBuilder.standard()
                .withCredentials(credentials != null
                    ? new AWSStaticCredentialsProvider(credentials)
                    : DefaultAWSCredentialsProviderChain.getInstance())
                .withRegion(region)
                .build();
        }
    }
    
    @Override
    protected void cleanup() {
        if (cloudWatchClient != null) {
            // Clearing the field lets initialize build a new client later, from the same
            // credentials.
            cloudWatchClient.shutdown();
            cloudWatchClient = null;
        }
    }
    
    @Override
    public String getServiceName() {
        return "CloudWatch";
    }
    
    @Override
    public String getSdkVersion() {
        return "1.12.791";
    }
    
    @Override
    public boolean isHealthy() {
        // Any exception, whether from ensureInitialized, credential resolution or the service
        // call, yields false, so this method reports failure instead of throwing.
        try {
            ensureInitialized();
            // A null token asks for the first page only; the result is discarded because only a
            // successful round trip matters.
            ListMetricsRequest request = new ListMetricsRequest().withNextToken(null);
            cloudWatchClient.listMetrics(request);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public String getRegion() {
        return this.region;
    }
    
    @Override
    public void putMetrics(List<MetricData> metrics) {
        // A null list throws a NullPointerException inside the try below, so it also leaves
        // through the normalizer.
        ensureInitialized();
        
        try {
            // One PutMetricData request is sent per metric, in list order; if one fails, the
            // earlier requests have already been sent and the later metrics are skipped.
            for (MetricData metric : metrics) {
                PutMetricDataRequest request = new PutMetricDataRequest()
                    .withNamespace(metric.getNamespace());
                
                MetricDatum datum = new MetricDatum()
                    .withMetricName(metric.getMetricName())
                    .withTimestamp(Date.from(metric.getTimestamp() != null ? metric.getTimestamp() : Instant.now()));
                
                // A single value takes precedence over statistic values, and the unit is only
                // applied alongside a single value; with neither set, the datum carries no value
                // at all.
                if (metric.getValue() != null) {
                    datum.withValue(metric.getValue());
                    if (metric.getUnit() != null) {
                        datum.withUnit(metric.getUnit());
                    }
                } else if (metric.getStatisticValues() != null) {
                    // The caller's StatisticSet is copied field by field into the SDK's class of
                    // the same name, which is why the SDK type is written fully qualified.
                    StatisticSet stats = metric.getStatisticValues();
                    datum.withStatisticValues(new com.amazonaws.services.cloudwatch.model.StatisticSet()
                        .withSampleCount(stats.getSampleCount())
                        .withSum(stats.getSum())
                        .withMinimum(stats.getMinimum())
                        .withMaximum(stats.getMaximum()));
                }
                
                // Each map entry becomes one Dimension; a null or empty map sends no dimensions.
                if (metric.getDimensions() != null && !metric.getDimensions().isEmpty()) {
                    List<Dimension> dimensions = new ArrayList<>();
                    for (Map.Entry<String, String> dim : metric.getDimensions().entrySet()) {
                        dimensions.add(new Dimension()
                            .withName(dim.getKey())
                            .withValue(dim.getValue()));
                    }
                    datum.withDimensions(dimensions);
                }
                
                request.withMetricData(datum);
                cloudWatchClient.putMetricData(request);
            }
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public List<Datapoint> getMetricStatistics(MetricStatisticsRequest request) {
        ensureInitialized();
        
        try {
            // Start and end times go straight into Date.from, which throws on null, so both are
            // required; namespace, metric name and period are passed through as given.
            GetMetricStatisticsRequest awsRequest = new GetMetricStatisticsRequest()
                .withNamespace(request.getNamespace())
                .withMetricName(request.getMetricName())
                .withStartTime(Date.from(request.getStartTime()))
                .withEndTime(Date.from(request.getEndTime()))
                .withPeriod(request.getPeriod());
            
            // Statistics, dimensions and unit are only set when present, so empty collections are
            // not sent as empty filters.
            if (request.getStatistics() != null && !request.getStatistics().isEmpty()) {
                awsRequest.withStatistics(request.getStatistics());
            }
            
            if (request.getDimensions() != null && !request.getDimensions().isEmpty()) {
                List<Dimension> dimensions = new ArrayList<>();
                for (Map.Entry<String, String> dim : request.getDimensions().entrySet()) {
                    dimensions.add(new Dimension()
                        .withName(dim.getKey())
                        .withValue(dim.getValue()));
                }
                awsRequest.withDimensions(dimensions);
            }
            
            if (request.getUnit() != null) {
                awsRequest.withUnit(request.getUnit());
            }
            
            // A single call with no paging; the datapoints come back in whatever order the service
            // returns them.
            GetMetricStatisticsResult result = cloudWatchClient.getMetricStatistics(awsRequest);
            
            List<Datapoint> datapoints = new ArrayList<>();
            for (com.amazonaws.services.cloudwatch.model.Datapoint awsDatapoint : result.getDatapoints()) {
                Datapoint dp = new Datapoint();
                // The SDK's Date timestamp becomes an Instant; the remaining fields are copied
                // unchanged.
                dp.setTimestamp(awsDatapoint.getTimestamp().toInstant());
                dp.setAverage(awsDatapoint.getAverage());
                dp.setSum(awsDatapoint.getSum());
                dp.setMinimum(awsDatapoint.getMinimum());
                dp.setMaximum(awsDatapoint.getMaximum());
                dp.setSampleCount(awsDatapoint.getSampleCount());
                dp.setUnit(awsDatapoint.getUnit());
                datapoints.add(dp);
            }
            
            return datapoints;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public List<Metric> listMetrics(String namespace, String metricName) {
        ensureInitialized();
        
        try {
            ListMetricsRequest request = new ListMetricsRequest();
            // A null or empty namespace or metric name means no filter on that field; with both
            // missing, every metric visible to the credentials is listed.
            if (namespace != null && !namespace.isEmpty()) {
                request.withNamespace(namespace);
            }
            if (metricName != null && !metricName.isEmpty()) {
                request.withMetricName(metricName);
            }
            
            List<Metric> metrics = new ArrayList<>();
            String nextToken = null;
            
            // The same request object is reused for each page and only its token changes; the loop
            // ends when the service returns a null token.
            do {
                request.withNextToken(nextToken);
                ListMetricsResult result = cloudWatchClient.listMetrics(request);
                
                for (com.amazonaws.services.cloudwatch.model.Metric awsMetric : result.getMetrics()) {
                    Metric metric = new Metric();
                    metric.setNamespace(awsMetric.getNamespace());
                    metric.setMetricName(awsMetric.getMetricName());
                    
                    // The SDK's dimension list becomes a map, so a repeated name keeps its last
                    // value: entries X=a then X=b give X=b. A metric without dimensions never gets
                    // setDimensions called.
                    if (awsMetric.getDimensions() != null && !awsMetric.getDimensions().isEmpty()) {
                        Map<String, String> dimensions = new HashMap<>();
                        for (Dimension dim : awsMetric.getDimensions()) {
                            dimensions.put(dim.getName(), dim.getValue());
                        }
                        metric.setDimensions(dimensions);
                    }
                    
                    metrics.add(metric);
                }
                
                nextToken = result.getNextToken();
            } while (nextToken != null);
            
            return metrics;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void putMetricAlarm(MetricAlarm alarm) {
        ensureInitialized();
        
        try {
            // Required fields are copied unconditionally, even when null; the comparison operator
            // goes through the enum-to-string overload of convertComparisonOperator.
            PutMetricAlarmRequest request = new PutMetricAlarmRequest()
                .withAlarmName(alarm.getAlarmName())
                .withAlarmDescription(alarm.getAlarmDescription())
                .withMetricName(alarm.getMetricName())
                .withNamespace(alarm.getNamespace())
                .withStatistic(alarm.getStatistic())
                .withPeriod(alarm.getPeriod())
                .withEvaluationPeriods(alarm.getEvaluationPeriods())
                .withThreshold(alarm.getThreshold())
                .withComparisonOperator(convertComparisonOperator(alarm.getComparisonOperator()));
            
            if (alarm.getDimensions() != null && !alarm.getDimensions().isEmpty()) {
                List<Dimension> dimensions = new ArrayList<>();
                for (Map.Entry<String, String> dim : alarm.getDimensions().entrySet()) {
                    dimensions.add(new Dimension()
                        .withName(dim.getKey())
                        .withValue(dim.getValue()));
                }
                request.withDimensions(dimensions);
            }
            
            // Optional settings are only set when non-null, so a null leaves the request field
            // unset rather than sending an empty value.
            if (alarm.getActionsEnabled() != null) {
                request.withActionsEnabled(alarm.getActionsEnabled());
            }
            
            if (alarm.getAlarmActions() != null) {
                request.withAlarmActions(alarm.getAlarmActions());
            }
            
            if (alarm.getOkActions() != null) {
                request.withOKActions(alarm.getOkActions());
            }
            
            if (alarm.getInsufficientDataActions() != null) {
                request.withInsufficientDataActions(alarm.getInsufficientDataActions());
            }
            
            cloudWatchClient.putMetricAlarm(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void deleteAlarms(List<String> alarmNames) {
        ensureInitialized();
        
        try {
            // The names list is passed through unchanged in one request, with no null or empty
            // check before the call.
            DeleteAlarmsRequest request = new DeleteAlarmsRequest()
                .withAlarmNames(alarmNames);
            cloudWatchClient.deleteAlarms(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public List<MetricAlarm> describeAlarms(List<String> alarmNames) {
        ensureInitialized();
        
        try {
            DescribeAlarmsRequest request = new DescribeAlarmsRequest();
            // A null or empty list means no name filter, so every alarm is paged through and
            // returned.
            if (alarmNames != null && !alarmNames.isEmpty()) {
                request.withAlarmNames(alarmNames);
            }
            
            List<MetricAlarm> alarms = new ArrayList<>();
            String nextToken = null;
            
            // Paging follows the same reuse-and-token loop as listMetrics; each SDK alarm is
            // mapped by convertAlarm.
            do {
                request.withNextToken(nextToken);
                DescribeAlarmsResult result = cloudWatchClient.describeAlarms(request);
                
                for (com.amazonaws.services.cloudwatch.model.MetricAlarm awsAlarm : result.getMetricAlarms()) {
                    MetricAlarm alarm = convertAlarm(awsAlarm);
                    alarms.add(alarm);
                }
                
                nextToken = result.getNextToken();
            } while (nextToken != null);
            
            return alarms;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public List<AlarmHistoryItem> describeAlarmHistory(String alarmName, Instant startTime, Instant endTime) {
        ensureInitialized();
        
        try {
            // The alarm name is passed as given; start and end dates are only set when non-null,
            // so either bound can be left open.
            DescribeAlarmHistoryRequest request = new DescribeAlarmHistoryRequest()
                .withAlarmName(alarmName);
            
            if (startTime != null) {
                request.withStartDate(Date.from(startTime));
            }
            if (endTime != null) {
                request.withEndDate(Date.from(endTime));
            }
            
            List<AlarmHistoryItem> historyItems = new ArrayList<>();
            String nextToken = null;
            
            do {
            // Each page's items are appended in service order; the loop stops when the returned
            // token is null.
            request.withNextToken(nextToken);
            DescribeAlarmHistoryResult result = cloudWatchClient.describeAlarmHistory(request);
            
            for (com.amazonaws.services.cloudwatch.model.AlarmHistoryItem awsItem : result.getAlarmHistoryItems()) {
                AlarmHistoryItem item = new AlarmHistoryItem();
                item.setAlarmName(awsItem.getAlarmName());
                // The history timestamp is converted without a null check, unlike the alarm state
                // timestamp in convertAlarm.
                item.setTimestamp(awsItem.getTimestamp().toInstant());
                item.setHistoryItemType(awsItem.getHistoryItemType());
                item.setHistorySummary(awsItem.getHistorySummary());
                item.setHistoryData(awsItem.getHistoryData());
                historyItems.add(item);
            }
            
            nextToken = result.getNextToken();
            } while (nextToken != null);
            
            return historyItems;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    /**
     * The dashboard methods throw before calling ensureInitialized, so they never touch or build
     * the client.
     */
    @Override
    public void putDashboard(String dashboardName, String dashboardBody) {
        // Dashboard functionality is not available in this version of the SDK
        throw new UnsupportedOperationException("Dashboard functionality requires newer AWS SDK version. This feature is not available with the current AWS SDK v1.");
    }
    
    @Override
    public String getDashboard(String dashboardName) {
        // Dashboard functionality is not available in this version of the SDK
        throw new UnsupportedOperationException("Dashboard functionality requires newer AWS SDK version. This feature is not available with the current AWS SDK v1.");
    }
    
    @Override
    public void deleteDashboards(List<String> dashboardNames) {
        // Dashboard functionality is not available in this version of the SDK
        throw new UnsupportedOperationException("Dashboard functionality requires newer AWS SDK version. This feature is not available with the current AWS SDK v1.");
    }
    
    @Override
    public List<String> listDashboards() {
        // Dashboard functionality is not available in this version of the SDK
        throw new UnsupportedOperationException("Dashboard functionality requires newer AWS SDK version. This feature is not available with the current AWS SDK v1.");
    }
    
    // Helper methods
    private String convertComparisonOperator(ComparisonOperator operator) {
        // Overloaded with the String version below, and Java picks the overload by argument type;
        // null maps to null, and any enum constant not listed falls back to
        // "GreaterThanThreshold".
        if (operator == null) {
            return null;
        }
        switch (operator) {
            case GREATER_THAN_THRESHOLD:
                return "GreaterThanThreshold";
            case GREATER_THAN_OR_EQUAL_TO_THRESHOLD:
                return "GreaterThanOrEqualToThreshold";
            case LESS_THAN_THRESHOLD:
                return "LessThanThreshold";
            case LESS_THAN_OR_EQUAL_TO_THRESHOLD:
                return "LessThanOrEqualToThreshold";
            case LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD:
                return "LessThanLowerOrGreaterThanUpperThreshold";
            case LESS_THAN_LOWER_THRESHOLD:
                return "LessThanLowerThreshold";
            case GREATER_THAN_UPPER_THRESHOLD:
                return "GreaterThanUpperThreshold";
            default:
                return "GreaterThanThreshold";
        }
    }
    
    /**
     * Reverses the mapping above, so LESS_THAN_THRESHOLD becomes "LessThanThreshold" and back
     * again; an unrecognised string such as "Foo" becomes GREATER_THAN_THRESHOLD instead of
     * failing.
     */
    private ComparisonOperator convertComparisonOperator(String awsOperator) {
        if (awsOperator == null) {
            return null;
        }
        switch (awsOperator) {
            case "GreaterThanThreshold":
                return ComparisonOperator.GREATER_THAN_THRESHOLD;
            case "GreaterThanOrEqualToThreshold":
                return ComparisonOperator.GREATER_THAN_OR_EQUAL_TO_THRESHOLD;
            case "LessThanThreshold":
                return ComparisonOperator.LESS_THAN_THRESHOLD;
            case "LessThanOrEqualToThreshold":
                return ComparisonOperator.LESS_THAN_OR_EQUAL_TO_THRESHOLD;
            case "LessThanLowerOrGreaterThanUpperThreshold":
                return ComparisonOperator.LESS_THAN_LOWER_OR_GREATER_THAN_UPPER_THRESHOLD;
            case "LessThanLowerThreshold":
                return ComparisonOperator.LESS_THAN_LOWER_THRESHOLD;
            case "GreaterThanUpperThreshold":
                return ComparisonOperator.GREATER_THAN_UPPER_THRESHOLD;
            default:
                return ComparisonOperator.GREATER_THAN_THRESHOLD;
        }
    }
    
    /**
     * Null stays null, while any unrecognised state string is reported as INSUFFICIENT_DATA, the
     * same result as the explicit case.
     */
    private AlarmState convertAlarmState(String state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case "OK":
                return AlarmState.OK;
            case "ALARM":
                return AlarmState.ALARM;
            case "INSUFFICIENT_DATA":
                return AlarmState.INSUFFICIENT_DATA;
            default:
                return AlarmState.INSUFFICIENT_DATA;
        }
    }
    
    /**
     * Used by describeAlarms to map one SDK alarm onto the caller's type, including the state
     * fields that putMetricAlarm never sends.
     */
    private MetricAlarm convertAlarm(com.amazonaws.services.cloudwatch.model.MetricAlarm awsAlarm) {
        MetricAlarm alarm = new MetricAlarm();
        alarm.setAlarmName(awsAlarm.getAlarmName());
        alarm.setAlarmDescription(awsAlarm.getAlarmDescription());
        alarm.setMetricName(awsAlarm.getMetricName());
        alarm.setNamespace(awsAlarm.getNamespace());
        alarm.setStatistic(awsAlarm.getStatistic());
        alarm.setPeriod(awsAlarm.getPeriod());
        alarm.setEvaluationPeriods(awsAlarm.getEvaluationPeriods());
        alarm.setThreshold(awsAlarm.getThreshold());
        // The String overload is chosen here because the SDK getter returns the operator as a
        // string.
        alarm.setComparisonOperator(convertComparisonOperator(awsAlarm.getComparisonOperator()));
        alarm.setActionsEnabled(awsAlarm.getActionsEnabled());
        alarm.setAlarmActions(awsAlarm.getAlarmActions());
        alarm.setOkActions(awsAlarm.getOKActions());
        alarm.setInsufficientDataActions(awsAlarm.getInsufficientDataActions());
        alarm.setStateValue(convertAlarmState(awsAlarm.getStateValue()));
        alarm.setStateReason(awsAlarm.getStateReason());
        // The state timestamp is only converted when present, so a missing one leaves the field
        // unset instead of throwing.
        if (awsAlarm.getStateUpdatedTimestamp() != null) {
            alarm.setStateUpdatedTimestamp(awsAlarm.getStateUpdatedTimestamp().toInstant());
        }
        
        // Dimensions become a map exactly as in listMetrics: a repeated name keeps its last value,
        // and an alarm without dimensions never gets setDimensions called.
        if (awsAlarm.getDimensions() != null && !awsAlarm.getDimensions().isEmpty()) {
            Map<String, String> dimensions = new HashMap<>();
            for (Dimension dim : awsAlarm.getDimensions()) {
                dimensions.put(dim.getName(), dim.getValue());
            }
            alarm.setDimensions(dimensions);
        }
        
        return alarm;
    }
}
