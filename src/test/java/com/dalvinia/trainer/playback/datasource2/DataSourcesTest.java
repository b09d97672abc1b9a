/*
 * Tests data sources that produce ByteBuffer values from a UserState. It covers a dataset field
 * that keeps a user's row until it is released, concatenation with encoding transforms, region
 * replacement with conflict handlers, and reference replacement that swaps or removes sources.
 * text() reads each result as UTF-8. Sources use the shared user-initiated INIT context, except
 * the recorded source, whose author the replacement test checks at the end.
 */
package com.dalvinia.trainer.playback.datasource2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.HexEncoder;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.param.ParameterProvider;

class DataSourcesTest
{
    /**
     * Context for sources the user creates, shared by all tests; the replacement test builds a
     * separate Recorded context to compare against.
     */
    private static final DataSourceInitializer INIT = DataSourceInitializer.createUserInitiatedContext();

    /**
     * Decoding consumes the buffer's remaining bytes, so each returned buffer is read only once.
     */
    private static String text(ByteBuffer value)
    {
        return StandardCharsets.UTF_8.decode(value).toString();
    }

    @Test
    void datasetFieldGivesTheUsersRowUntilItIsReleased()
    {
        DataSet users = new DataSet("users", new String[] { "name" }, new String[][] { { "ann", "bob" } });
        UserState state = new UserState();
        state.setParameterProvider(new ParameterProvider(Collections.singletonList(users)));
        DatasetParameterSource source = new DatasetParameterSource(INIT, new ParamID("users", "name"));

        // Two reads give the same row: the user keeps "ann" until the row is released, and then
        // moves to "bob".
        assertEquals("ann", text(source.getValue(state)));
        assertEquals("ann", text(source.getValue(state)));
        state.getParameterProvider().releaseRow("users");
        assertEquals("bob", text(source.getValue(state)));
    }

    @Test
    void concatenationJoinsItsSourcesAndTransformsTransformTheResult()
    {
        UserState state = new UserState();
        state.setVariable("token", "x y".getBytes(StandardCharsets.UTF_8));
        // The fixed prefix and the "token" variable from the state are joined in list order.
        ConcatenatingDataSource joined = new ConcatenatingDataSource(INIT,
            Arrays.asList(new FixedValueSource(INIT, "id="), new UserStateSource(INIT, "token")));

        assertEquals("id=x y", text(joined.getValue(state)));
        // Both transforms wrap the same joined source and encode all six bytes of "id=x y", first
        // as Base64 and then as lower-case hex.
        assertEquals("aWQ9eCB5", text(new TransformedDataSource(INIT, joined, ConversionOfBaseEncoder.BASE64.getEncodingTransform()).getValue(state)));
        assertEquals("69643d782079", text(new TransformedDataSource(INIT, joined, HexEncoder.LOWER_CASE).getValue(state)));
    }

    @Test
    void replacingAnOverlappedRegionNeedsAHandlerThatResolvesTheConflict()
    {
        FixedValueSource recorded = new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), "abcdefgh");
        // Offsets count in the recorded bytes: offset 2, length 3 replaces "cde" of "abcdefgh"
        // with "X", giving "ab"+"X"+"fgh". No earlier replacement exists, so NEVER_REPLACE meets
        // no conflict.
        PartitionableDataSource<Object> one = recorded.replaceRegion(2, 3, new FixedValueSource(INIT, "X"), DataSourceReplacementConflictHandler.NEVER_REPLACE);
        assertEquals("abXfgh", text(one.getValue(null)));

        FixedValueSource y = new FixedValueSource(INIT, "Y");
        // Region 1..3 covers "bcd" of the recorded bytes and only partly overlaps the earlier
        // "cde" region, so the exact-match handler cannot resolve it and the call throws.
        DataSourceReplacementConflictRegionException conflict = assertThrows(DataSourceReplacementConflictRegionException.class,
            () -> one.replaceRegion(1, 3, y, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH));
        assertFalse(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH.canResolve(conflict));
        assertTrue(DataSourceReplacementConflictHandler.REPLACE_ALL.canResolve(conflict));
        // REPLACE_ALL drops the "X" region, so "bcd" becomes "Y" and the uncovered "e" comes back
        // from the recording: "a"+"Y"+"efgh".
        PartitionableDataSource<Object> two = one.replaceRegion(1, 3, y, DataSourceReplacementConflictHandler.REPLACE_ALL);
        assertEquals("aYefgh", text(two.getValue(null)));

        // removing the source puts the recorded bytes back
        DataSource<Object> removed = two.replaceReferences(new DataSourceReplacementContext((orig, context) -> orig == y ? null : orig,
            DataSourceReplacementConflictHandler.REPLACE_ALL, null));
        assertEquals("abcdefgh", text(removed.getValue(null)));
        assertEquals(AutomatedDataSourceAuthor.Recorded, DataSourceAnalyzer.getInitialAuthor(removed));
    }

    @Test
    void replacingTheTokenSourceOfABearerValueUsesTheNewToken()
    {
        FixedValueSource old_token = new FixedValueSource(INIT, "old");
        BearerTokenValueDataSource bearer = new BearerTokenValueDataSource(INIT, old_token);
        DataSourceReplacementContext context = new DataSourceReplacementContext();
        // The context maps the old token source to a new one, and replaceReferences rebuilds the
        // bearer source around it, giving "Bearer " followed by "new".
        context.substitueReplacement(old_token, new FixedValueSource(INIT, "new"));

        assertEquals("Bearer new", text(bearer.replaceReferences(context).getValue(null)));
    }
}
