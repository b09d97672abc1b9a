package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.net.http.extractor.DecodingExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

abstract class AbstractExtractorConfigurationPanel extends Composite
   {

   public AbstractExtractorConfigurationPanel( Composite parent, int style )
      {
      super( parent, style );
      }

   /** Loads an existing extractor; one of another kind leaves the panel as it is. */
   public abstract void setExtractorData( HttpExtractor existing_extractor );

   /** The user variables the extractor sets. */
   public abstract String[] getVariableNames();

   /** The datasources the extractor fills; none unless the panel offers them. */
   public DataSource[] getDataSources()
      {
      return new DataSource[0];
      }

   public abstract void suggestVariables( String[] variables );

   public abstract void setVariablesOk( boolean ok );

   /** Called when the panel becomes the one shown. */
   public abstract void activate();

   /** Checks the settings and reports the result to the configuration listener. */
   abstract void checkConfiguration();

   /** The extractor configured, or null while the settings are incomplete. */
   protected abstract HttpExtractor createActor();

   protected static boolean verifyFieldFilled( Text t )
      {
      // Whitespace counts as content, so a field holding only spaces passes.
      return t.getCharCount() > 0;
      }

   protected static boolean verifyFieldFilled( Combo t )
      {
      return t.getText().length() > 0;
      }

   /**
    * Expands multi-stage decoders in place, in stage order and recursively. A chained decoder is
    * added before its sub-decoder, so outer decoders come first. Null decoders add nothing.
    */
   private static void flattenDecoderSequence( IVariableDecoder decoder, List<IVariableDecoder> sequence )
      {
      if ( decoder instanceof MultiStageBufferedVariableDecoder )
         {
         MultiStageBufferedVariableDecoder stages = (MultiStageBufferedVariableDecoder) decoder;
         for ( IVariableDecoder child : stages.getDecoders() )
            {
            flattenDecoderSequence( child, sequence );
            }
         }
      else if ( decoder != null )
         {
         sequence.add( decoder );

         if ( decoder instanceof IChainedDecoder )
            {
            flattenDecoderSequence( ((IChainedDecoder) decoder).getSubDecoder(), sequence );
            }
         }
      }

   protected static List<IVariableDecoder> getDecodersAsNormalizedSequence( DecodingExtractor extractor )
      {
      List<IVariableDecoder> decoders = new ArrayList<IVariableDecoder>();
      flattenDecoderSequence( extractor.getDecoder(), decoders );
      // pad the front with null decoders so there are always at least two stages
      while ( decoders.size() < 2 )
         {
         // Inserting at index 0 keeps the real decoders last. For example, one decoder gives
         // [NULL, d], and no decoder gives [NULL, NULL].
         decoders.add( 0, IVariableDecoder.NULL_DECODER );
         }
      return decoders;
      }
   }
