package com.webperfcenter.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the EC2 web service (the cloud that starts the engine machines), for runs on this
 * machine: listens on 127.0.0.1 (port from the first argument, 8773 unless given) and answers the
 * EC2 query calls the program makes: RunInstances (refused without an image, as EC2 does),
 * DescribeInstances and TerminateInstances on the instances it keeps (each one's address is this
 * machine, where a RemoteEngineStandIn listens on the engine port), and DescribeImages (one load engine image, for HTTP testcases), DescribeKeyPairs (the account's
 * key pairs: the further arguments, "load-engines" unless given),
 * DescribeSecurityGroups / CreateSecurityGroup / AuthorizeSecurityGroupIngress (the groups
 * created), DescribeAccountAttributes (max-instances 20) and DescribeAvailabilityZones (one zone
 * of the region asked). Credentials are not checked.
 */
public class Ec2StandIn
{
    public static void main(String[] args) throws IOException
    {
        for (int i = 1; i < Math.max(2, args.length); i++)
            KEYS.add(i < args.length ? args[i] : "load-engines");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8773), 0);
        server.createContext("/", Ec2StandIn::serve);
        server.start();
        System.out.println("Ec2StandIn listening on " + server.getAddress());
    }

    private static synchronized void serve(HttpExchange exchange) throws IOException
    {
        Map<String, String> p = new LinkedHashMap<String, String>();
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getRawQuery() != null)
            query += "&" + exchange.getRequestURI().getRawQuery();
        for (String pair : query.split("&"))
            if (pair.contains("="))
                p.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        String action = p.getOrDefault("Action", "");
        System.out.println("Ec2StandIn: " + action + " " + p);
        StringBuilder body = new StringBuilder();
        int status = 200;
        String error = null;
        switch (action)
        {
        case "RunInstances":
            // as EC2, it starts no machine without an image
            if (p.getOrDefault("ImageId", "").isEmpty())
            {
                status = 400;
                error = "<Code>MissingParameter</Code><Message>The request must contain the parameter ImageId</Message>";
                break;
            }
            String reservation = "r-" + NEXT.incrementAndGet();
            body.append("<reservationId>").append(reservation).append("</reservationId><ownerId>000000000000</ownerId><groupSet/><instancesSet>");
            // EC2 requires MinCount and MaxCount and starts between the two; this stub ignores
            // MinCount, takes MaxCount as 1 when missing and always starts exactly MaxCount.
            for (int i = 0; i < Integer.parseInt(p.getOrDefault("MaxCount", "1")); i++)
            {
                String id = String.format("i-%08d", NEXT.incrementAndGet());
                INSTANCES.put(id, new String[] { reservation, p.get("ImageId"), "running" });
                body.append(instance(id));
            }
            body.append("</instancesSet>");
            break;
        case "DescribeInstances":
            body.append("<reservationSet>");
            // EC2 answers an unknown instance id with an InvalidInstanceID.NotFound error; here it
            // is just left out, and any parameter whose value is a kept id selects that instance.
            for (Map.Entry<String, String[]> e : INSTANCES.entrySet())
                if (!p.containsKey("InstanceId.1") || p.containsValue(e.getKey()))
                    body.append("<item><reservationId>").append(e.getValue()[0]).append("</reservationId><ownerId>000000000000</ownerId><groupSet/><instancesSet>")
                        .append(instance(e.getKey())).append("</instancesSet></item>");
            body.append("</reservationSet>");
            break;
        case "TerminateInstances":
            body.append("<instancesSet>");
            // Unknown ids are skipped without EC2's InvalidInstanceID.NotFound error.
            for (Map.Entry<String, String[]> e : INSTANCES.entrySet())
                if (p.containsValue(e.getKey()))
                {
                    body.append("<item><instanceId>").append(e.getKey()).append("</instanceId><previousState><code>16</code><name>")
                        .append(e.getValue()[2]).append("</name></previousState><currentState><code>48</code><name>terminated</name></currentState></item>");
                    e.getValue()[2] = "terminated";
                }
            body.append("</instancesSet>");
            break;
        case "DescribeImages":
            body.append("<imagesSet>");
            // its one image runs HTTP testcases
            if (!p.containsValue("tag:LoadEngineType") || p.containsValue("http"))
                body.append("<item><imageId>").append(IMAGE).append("</imageId><imageState>available</imageState><name>Load engine</name>")
                .append("<description>Load engine</description><architecture>x86_64</architecture><imageType>machine</imageType><isPublic>true</isPublic>")
                .append("<tagSet><item><key>LoadEngineType</key><value>http</value></item><item><key>LoadEngineVersion</key><value>6.0.0</value></item></tagSet></item>");
            body.append("</imagesSet>");
            break;
        case "DescribeKeyPairs":
            body.append("<keySet>");
            for (String key : KEYS)
                body.append("<item><keyName>").append(key).append("</keyName><keyFingerprint>").append(Integer.toHexString(key.hashCode()))
                    .append("</keyFingerprint></item>");
            body.append("</keySet>");
            break;
        case "CreateSecurityGroup":
            // EC2 refuses a second group of the same name with InvalidGroup.Duplicate; this stub
            // adds another under a new id.
            String group = "sg-" + NEXT.incrementAndGet();
            GROUPS.put(group, p.get("GroupName"));
            body.append("<return>true</return><groupId>").append(group).append("</groupId>");
            break;
        case "AuthorizeSecurityGroupIngress":
            // No rule is kept, and an unknown group gives false with status 200, where EC2 answers
            // InvalidGroup.NotFound.
            body.append("<return>").append(GROUPS.containsKey(p.get("GroupId"))).append("</return>");
            break;
        case "DescribeSecurityGroups":
            body.append("<securityGroupInfo>");
            // Lists every group created whatever ids, names or filters are asked, unlike EC2.
            for (Map.Entry<String, String> e : GROUPS.entrySet())
                body.append("<item><ownerId>000000000000</ownerId><groupId>").append(e.getKey()).append("</groupId><groupName>").append(e.getValue())
                    .append("</groupName><groupDescription>Load Engines</groupDescription></item>");
            body.append("</securityGroupInfo>");
            break;
        case "DescribeAccountAttributes":
            body.append("<accountAttributeSet><item><attributeName>max-instances</attributeName><attributeValueSet><item><attributeValue>20</attributeValue></item></attributeValueSet></item></accountAttributeSet>");
            break;
        case "DescribeAvailabilityZones":
            // The region and zone names are fixed, whatever region is asked.
            body.append("<availabilityZoneInfo><item><zoneName>local-1a</zoneName><zoneState>available</zoneState><regionName>local</regionName></item></availabilityZoneInfo>");
            break;
        default:
            status = 400;
            error = "<Code>InvalidAction</Code><Message>The stand-in does not answer " + action + "</Message>";
        }
        String xml = status == 200
            ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>"
                + NEXT.incrementAndGet() + "</requestId>" + body + "</" + action + "Response>"
            : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Errors><Error>" + error + "</Error></Errors><RequestID>" + NEXT.incrementAndGet() + "</RequestID></Response>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** An instance's description: this machine is its address. */
    private static String instance(String id)
    {
        String[] i = INSTANCES.get(id);
        boolean running = "running".equals(i[2]);
        return "<item><instanceId>" + id + "</instanceId><imageId>" + i[1] + "</imageId><instanceState><code>" + (running ? 16 : 48) + "</code><name>" + i[2]
            + "</name></instanceState><instanceType>m5.large</instanceType>" + (running ? "<ipAddress>127.0.0.1</ipAddress>" : "") + "</item>";
    }

    private static final String IMAGE = "ami-00000001";
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final Map<String, String[]> INSTANCES = new LinkedHashMap<String, String[]>();
    private static final List<String> KEYS = new ArrayList<String>();
    private static final Map<String, String> GROUPS = new LinkedHashMap<String, String>();
}
