/*
 * Stand-in for the Youbora plugin's options, which no registry here serves. An app creates one and
 * hands it to MediastreamPlayer.youboraOptions.
 */
package com.npaw.youbora.lib6.plugin

class Options
