/*
 * Ties a computed source to the constant source it derives from, which getBaseSource exposes.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A source whose value is computed from one base source.
 */
public interface DerivedDataSource<Implementation, Base extends ConstantDataSource<Implementation>> extends DataSource<Implementation>
{
    Base getBaseSource();
}
