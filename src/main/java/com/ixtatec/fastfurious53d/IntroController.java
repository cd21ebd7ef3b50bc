/*
 * Runs the intro as numbered phases. update adds elapsed milliseconds to timer and, once timer
 * passes 3000, advances phase, skipping 3 once a language is set, 4 when showNotice is false, and
 * 6; at phase 9 it opens the menu. Phases 3, 4, 5 and -99 pin timer and count subStep instead, so
 * they end by key, by countdown or through render. handleKey skips ahead by setting timer to 3001,
 * which the next update acts on. start loads the four images that stop unloads.
 */
package com.ixtatec.fastfurious53d;

final class IntroController
{
	MainCanvas		game;
	int				phase;
	int				timer;
	int				subStep;
	int				languageIndex;

	public IntroController(MainCanvas game)
	{
		this.game = game;
		phase = 0;
	}

	/**
	 * Phase -99 survives start, and timer 1 lets render draw at once.
	 */
	final void start() throws Exception
	{
		if( this.phase != -99 )
		{
			this.phase = 0;
		}

		this.timer = 1;
		this.subStep = 1;

		game.loadImage( 124, false );
		game.loadImage( 100, false );
		game.loadImage( 118, false );
		game.loadImage( 106, false );
	}

	final void stop()
	{
		game.showNotice = false;
		game.unloadImage( 124 );
		game.unloadImage( 100 );
		game.unloadImage( 118 );
		game.unloadImage( 106 );
	}

	final void update( int ms ) throws Exception
	{
		// A gap over 10 s counts as 100 ms, so a long pause cannot skip phases.
		if( ms > 10000 )
		{
			ms = 100;
		}

		MenuScreen menu = game.menuScreen;

		if( timer <= 3000 )
		{
			if( phase != 5 && phase != -99 && phase != 4 && phase != 3 )
			{
				timer += ms;
			}
			else
			{
				// Once pinned at 1000, timer never expires here and no longer trips handleKey's
				// under-1000 gate, while subStep measures how long the phase has lasted.
				timer = 1000;
				subStep += ms;
			}
		}

		if( phase == 0 )
		{
			return;
		}

		if( phase == 1 )
		{
			// Only render moves phase 0 to 1. Here boot runs and the catalog property is read,
			// then timer 3001 moves on to phase 2 within this same call.
			game.bootTask.run();

			game.hasCatalogUrl = false;
			game.catalogUrl = null;
			if( MainCanvas.midlet.getAppProperty( "UNITYGAMECATALOGURL" ) != null )
			{
				game.hasCatalogUrl = true;
				game.catalogUrl = new String( MainCanvas.midlet.getAppProperty( "UNITYGAMECATALOGURL" ) );
			}
			
			timer = 3001;
		}

		// Division truncates toward zero: subStep 2500 gives 1 + 7 = 8, 10500 gives 1, and 12000
		// gives -1, which ends phase 5 without a key press.
		int playerChoiceCompleteCountdown = 1 + ( ( 10000 - subStep ) / 1000 ); 
		if( phase == 5 )
		{
			if( playerChoiceCompleteCountdown < 0 )
			{
				timer = 3001;
			}
		}

		if( timer > 3000 )
		{
			if( phase != -99 )
			{
				phase++;
			}
			timer = 0;
			subStep = 0;

			// Skip the language selection once a language is set
			if( phase == 3 && menu.isLanguageSet() )
			{
				phase++;
			}
 
			if( phase == 4 && !game.showNotice )
			{
				phase++;
			}

			// Phase 6 is never shown: it is stepped over here, and render also steps past it.
			if( phase == 6 )
			{
				phase++;
			}

			timer = 0;
			subStep = 0;
		}

		if( phase >= 9 )
		{
			game.setState( MainCanvas.STATE_MENU );
		}
	}

	final void render()
	{
		MenuScreen menu = game.menuScreen;

		// Nothing draws while timer is 0, as right after update advances a phase.
		if( timer < 3000 && timer > 0 )
		{
			game.setClip( 0, 0, game.width, game.height );
			game.fillRect( 0, 0, game.width, game.height, 0xffffff );
			switch( phase )
			{
			case 6:
			case -99:
				timer = 3001;
				phase++;
				return;
			case 0:
			case 1:
				// Because >> binds looser than -, this centres the image. Phase 0 becomes 1 after
				// this first draw.
				game.drawImage( 294, game.width - game.imageWidth( 294 ) >> 1, game.height - game.imageHeight( 294 ) >> 1 );
				if( phase == 0 )
				{
					phase++;
					return;
				}
				break;
			case 2:
				game.drawImage( 100, game.width - game.imageWidth( 100 ) >> 1, game.height
						- game.imageHeight( 100 ) >> 1 );
				return;
			case 3:
					game.fillRect( 0, 0, game.width, game.height, 0 );
					int centerX = game.width >> 1;
					// Rows are 34 pixels apart, with text at 17 + 34 * i, so index 2 puts the bar
					// at y 81 behind Italiano at 85.
					game.fillRect( 4, 13 + ( languageIndex * 34 ), game.width - 4, 34, 0x80a08c );
					game.font.drawSubstring( "English", 0, "English".length(), centerX, 17, 1 );
					game.font.drawSubstring( game.convertText( "Fran\u00e7ais" ), 0, game.convertText( "Fran\u00e7ais" ).length(), centerX, 51, 1 );
					game.font.drawSubstring( "Italiano", 0, "Italiano".length(), centerX, 85, 1 );
					game.font.drawSubstring( "Deutsch", 0, "Deutsch".length(), centerX, 119, 1 );
					game.font.drawSubstring( game.convertText( "Espa\u00f1ol" ), 0, game.convertText( "Espa\u00f1ol" ).length(), centerX, 153, 1 );
					
					game.drawImage( 124, 0, game.height - game.imageHeight( 124 ) );
					return;
			case 4:
				if( game.showNotice )
				{
					// Keys left from earlier phases are dropped, so they cannot dismiss the
					// notice.
					game.showNotice = false;
					game.clearKeys();
				}
				game.fillRect( 0, 0, game.width, game.height, 0 );
				game.font.drawWrapped( menu.texts[80], 0,
						menu.texts[80].length(), game.width - 16, game.width / 2, game.height / 3, 1, 0, -1, -1 );
				menu.drawFrame();
				menu.drawSoftKeys( 0, 0 );
				break;
			case 5:
				game.fillRect( 0, 0, game.width, game.height, 0 );

				int playerChoiceCompleteCountdown = 1 + ( ( 10000 - subStep ) / 1000 );

				boolean gameWasSaved = game.savedOption > 0;

				// With no saved option, text 190 or 192 is used; with one, 191 or 193. The first
				// of each pair is used only when the countdown is 1.
				game.messageText = "";
				if( gameWasSaved )
				{
					if( playerChoiceCompleteCountdown == 1 )
					{
						game.messageText += menu.texts[191];
					}
					else
					{
						game.messageText += menu.texts[193];
					}
				}
				else
				{
					if( playerChoiceCompleteCountdown == 1 )
					{
						game.messageText += menu.texts[190];
					}
					else
					{
						game.messageText += menu.texts[192];
					}
				}

				// For 0 to 9, every '$' is replaced by the digit. For 10, which needs two
				// characters, only the first '$' is spliced. Any other value leaves the text
				// unchanged.
				switch( playerChoiceCompleteCountdown )
				{
				case 0:
					game.messageText = game.messageText.replace( '$', '0' );
					break;
				case 1:
					game.messageText = game.messageText.replace( '$', '1' );
					break;
				case 2:
					game.messageText = game.messageText.replace( '$', '2' );
					break;
				case 3:
					game.messageText = game.messageText.replace( '$', '3' );
					break;
				case 4:
					game.messageText = game.messageText.replace( '$', '4' );
					break;
				case 5:
					game.messageText = game.messageText.replace( '$', '5' );
					break;
				case 6:
					game.messageText = game.messageText.replace( '$', '6' );
					break;
				case 7:
					game.messageText = game.messageText.replace( '$', '7' );
					break;
				case 8:
					game.messageText = game.messageText.replace( '$', '8' );
					break;
				case 9:
					game.messageText = game.messageText.replace( '$', '9' );
					break;
				case 10:
					int replacePos;
					if( ( replacePos = game.messageText.indexOf( '$' ) ) != -1 )
					{
						game.messageText = game.messageText.substring( 0, replacePos ) + "10"
								+ game.messageText.substring( replacePos + 1 );
					}
					break;
				}				

				game.font.drawWrapped( game.messageText, 0, game.messageText.length(), game.width - 16, game.width / 2, game.height / 3, 1, 0, -1, -1 );
				menu.drawFrame();
				menu.drawSoftKeys( 0, 0 );
				menu.drawSoftKeys( 1, 1 );
				break;
			case 7:
				game.drawImage( 106, game.width - game.imageWidth( 106 ) >> 1, game.height
						- game.imageHeight( 106 ) >> 1 );
				game.font.drawWrapped( menu.texts[73], 0, menu.texts[73].length(), game.width - 16, game.width >> 1, game.height - ( game.height >> 2 ), 1, 0, -1, -1 );
				return;
			case 8:
				game.drawImage( 118, game.width - game.imageWidth( 118 ) >> 1, game.height
						- game.imageHeight( 118 ) >> 1 );
				game.font.drawWrapped( menu.texts[73], 0, menu.texts[73].length(), game.width - 16, game.width >> 1, game.height - ( game.height >> 2 ), 1, 0, -1, -1 );
				return;
			}
		}
	}

	final void handleKey( int k ) throws Exception
	{
		MenuScreen menu = game.menuScreen;

		if( phase >= 9 )
		{
			return;
		}

		// In the first second, phase 2 ignores keys, and phases 7 and 8 skip only on bits 0x100 or
		// 0x200000.
		if( timer < 1000 )
		{
			if( phase == 2 )
			{
				return;
			}

			if( phase == 7 || phase == 8 )
			{
				if( ( k & 0x100 ) == 256 || ( k & 0x200000 ) == 2097152 )
				{
					timer = 3001;
				}
				return;
			}
		}

		// All other keys are ignored until 400 ms into the phase.
		if( timer < 400 )
		{
			return;
		}

		if( phase == 3 )  // Language selection
		{
			// Confirm bits lock in the highlighted language, reload the texts and advance, also
			// skipping phase 4 when showNotice is false.
			if( ( k & 0x80 ) == 0x80 || ( k & 0x100 ) == 256 || ( k & 0x200000 ) == 2097152 )
			{
				menu.setLanguage( languageIndex );
				menu.reloadTexts();

				timer = 0;
				subStep = 0;
				phase++;

				if( phase == 4 && !game.showNotice )
				{
					phase++;
					return;
				}
			}
			else
			{
				// Both pairs of direction bits are tested, so one mask can move the selection two
				// rows. The index stays within 0 to 4, matching the five drawn names.
				if( ( ( k & 4 ) == 4 || ( k & 0x100000 ) == 0x100000 ) && languageIndex > 0 )
				{
					languageIndex--;
				}
				else if( ( ( k & 8 ) == 8 || ( k & 0x400000 ) == 0x400000 ) && languageIndex < 4 )
				{
					languageIndex++;
				}

				if( ( ( k & 1 ) == 1 || ( k & 0x40000 ) == 0x40000 ) && languageIndex > 0 )
				{
					languageIndex--;
					return;
				}
				else if( ( ( k & 2 ) == 2 || ( k & 0x1000000 ) == 0x1000000 )
						&& languageIndex < 4 )
				{
					languageIndex++;
					return;
				}
			}

			return;
		}
		else if( phase == 4 )
		{
			if( ( k & 0x80 ) != 0x80 && ( k & 0x100 ) != 256 && ( k & 0x200000 ) != 2097152 )
			{
				return;
			}
			game.clearKeys();
		}
		else if( phase == 5 )
		{
			// Accepting with nothing saved stores and applies 2, while bit 0x40 applies 0. Both
			// end the phase; any other key is only cleared.
			if( ( k & 0x80 ) == 0x80 )
			{
				if( game.savedOption <= 0 )
				{
					game.savedOption = 2;
				}
				game.applySavedOption( game.savedOption );
				timer = 3001;
			}
			else if( ( k & 0x40 ) == 64 )
			{
				game.savedOption = 0;
				game.applySavedOption( game.savedOption );
				timer = 3001;
			}
			game.clearKeys();
			return;
		}
		// Phases not handled above, including 7 and 8 after their first second, end on any key.
		timer = 3001;
	}
}
