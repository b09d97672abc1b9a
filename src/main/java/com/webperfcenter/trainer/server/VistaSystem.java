package com.webperfcenter.trainer.server;

/**
 * Windows Vista or later, where the Windows preference settings apply.
 */
public class VistaSystem extends LocalSystem
{
}
