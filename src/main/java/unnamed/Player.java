package unnamed;

import app.App;

import java.io.IOException;

public final class Player {

	public Walker[] pieces;

	/**
	 * Número de piezas por jugador.
	 */
	public static int pieceCount = 4;
	
	public byte skinId;
	
	public byte difficulty;
	
	public SpriteSheet spriteSheet;
	
	public Animation animation;
	
	/**
	 * Humano con teclado (1), máquina (2)
	 */
	public byte human;
	
	/**
	 * La pieza que tiene la flecha encima
	 */
	public byte selectedPiece;
	
	/**
	 * Número de tiradas seguidas con un 6
	 */
	public byte sixStreak;
	
	/**
	 * Piezas que no pueden moverse en este turno
	 */
	public byte blockedCount;
	
	/**
	 * Número de piezas que han llegado a la meta
	 */
	public byte goalCount;
	
	/**
	 * Contador de los estados de espera cuando no puedes mover o
	 * de las animaciones de los mensajes
	 */
	public int waitTimer;
	
	/**
	 * Muestra del estado actual del jugador
	 */
	public int state;
	
	/**
	 * Si el último tiro fué un 6
	 */
	public boolean rolledSix;
	
	/**
	 * Último tiro válido, contando el 1 del 6
	 */
	public int diceValue;
	
	/**
	 * Al comer, tira 20 y pulsa este flag
	 */
	public boolean capturePending;
	
	/**
	 * Al meter una ficha en la meta, tira 10 más y pulsa este flag
	 */
	public boolean goalPending;
	
	/**
	 * Momento en que se entró en el estado de espera
	 */
	public long stateStartTime;
	
	public GameScreen board;
	
	public int playerIndex;
	
	public static final int[] playerColors = {

		// Azul
		0x0000FF,
				
		// Amarillo
		0xFFFF00,
				
		// Verde
		0x00FF00,
				
		// Rojo
		0xFF0000,
	};

	/**
	 * Inicializa el jugador: las piezas se colocan sobre el tablero y se encuentra fuera de juego.
	 * Después se necesita un "load" para cargar la skin y emplazarlas en el mapa.
	 * 
	 * @param gameBoard referencia al tablero de juego
	 * @param humanType 1 (humano), 2 (máquina)
	 * @param playerId identificador del jugador
	 * @param level dificultad
	 * @param skin tipo de piezas
	 */
	public final void setup(GameScreen gameBoard, int humanType, int playerId, int level, int skin) {
		skinId = (byte) skin;
		board = gameBoard;
		human = (byte) humanType;
		playerIndex = playerId;
		difficulty = (byte)level;
		pieces = new Walker[Player.pieceCount];
		for (int i = 0; i < Player.pieceCount; i++) {
			int hold;
			// La primera ficha empieza en la salida,
			// el resto se colocan en el HOME
			int home = 0;
			if (i == 0) {
				// The first piece starts on the player's exit cell, 20+17*playerId, which is 54
				// for player 2. The others use home cells below 16: player 2 gets 9, 10 and 11.
				hold = 20+17*playerId;
			} else {
				home += i+4*playerId;
				hold = home;
			}
			// Piece ids are playerId*4+i, so id>>2 gives the owner. chooseMove relies on this when
			// it reads cell occupants.
			pieces[i] = new Walker(hold, gameBoard, playerId, playerId*4+i);
			int slot = gameBoard.claimCell(hold, playerId*4+i, 0);
			pieces[i].moveTo(gameBoard.cellX(hold, slot), gameBoard.cellY(hold, slot), true);
		}
		this.state = 0;
	}
	
	/**
	 * Descarga los recursos de las skins los jugadores
	 */
	public final void unload() {
		spriteSheet.unload();
		animation.unload();
	}
	
	/**
	 * Carga las skins de las fichas
	 */
	public final void load() {
		try {
			// The palette file is per player, so the same skin is recolored for each player.
			// IOException is only printed.
			spriteSheet = new SpriteSheet().loadFiltered("/ficha"+ skinId +".s", "/f"+ skinId +"_"+playerIndex+".pal", 0xFFFFFFFF, 0xFFFFFFFF);
			animation = new Animation().load("/ficha"+ skinId +".ani", spriteSheet);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i=0; i < Player.pieceCount; i++) {
			pieces[i].animation = this.animation;
			pieces[i].animBase = board.cellHighNibble(pieces[i].position, false);
			pieces[i].animFlags = board.cellLowNibble(pieces[i].position, false);
			board.spriteList.add(pieces[i]);
			// 0x20 holds the last step when the sequence ends. The low bits from the cell mirror
			// the sprite: bit 1 flips x and bit 2 flips y. Durations are tripled.
			board.spriteList.startAnimation(pieces[i], animation, pieces[i].animBase, 0x20|pieces[i].animFlags, 0, 3);
		}
	}
	
	/**
	 * Introduce en el sistema un valor de dado nuevo y cambia al estado de cálculo de movimientos.
	 * 
	 * @param value valor: 1-6
	 */
	public final void rollDice(int value) {
		diceValue = value;
		rolledSix = false;
		if (diceValue == 6) {
			rolledSix = true;
			sixStreak++;
			// Si hay piezas fuera, contamos rachas de 3 6s
			int count = countPiecesAtStart();
			// Three sixes in a row only punish when at least one piece is out of home.
			// selectedPiece is the last piece moved, because movePiece stores it.
			if (sixStreak == 3 && count < Player.pieceCount) {
				rolledSix = false;
				board.showMessage("Jugador "+ (playerIndex+1) +":\nTercer 6 consecutivo, pierdes la última ficha que has movido.", 3);
				if (pieces[selectedPiece].sendHome()) {
					// State 10 makes advanceTurn return at once, so this turn gets no capture,
					// goal or six bonus.
					state = 10;
					advanceTurn();
				} else {
					// State 9 waits until the piece's update() returns 5, then ends the turn the
					// same way.
					state = 9;
				}
				diceValue = 0;
				return;
			} else if (count == 0) {
				// With no piece left at home, a six moves 7. recalculateMoves treats 6 and 7
				// alike.
				diceValue++;
			}
		} else {
			sixStreak = 0;
		}
		recalculateMoves();
		state = 2;
	}
		
	/**
	 * Gestiona los estados del jugador durante la partida.
	 * 
	 */
	public final void update() {
		// States 1, 3, 8, 9 and 10 do nothing here. They are left only by rollDice, piece results
		// or other callers.
		switch (state) {
		// Análisis de movimiento y control de input
		case 2:
			chooseMove();
			break;
		// Sin movimientos, esperando 100ms para continuar el turno
		case 4:
			// Uses wall-clock time, not update ticks.
			if (System.currentTimeMillis() - stateStartTime > 100) {
				state = 6;
			}
			break;
		// Inicio de turno: breve espera antes de tirar el dado
		case 5:
			if (--waitTimer < 0) {
				state = 1;
				board.rollDice();
				if (human == 1) {
					board.showMessage("Jugador "+ (playerIndex+1) +":\nEs tu turno.\nTira el dado!", 4);
				}
			}
			break;
		// En espera, hasta que el siguiente jugador tire el dado
		case 6:
			if (waitTimer > 0) {
				waitTimer--;
			}
			break;
		default:
		}
		// Actualiza las piezas del jugador
		for(int i = Player.pieceCount-1; i >= 0; i--) {
			switch (pieces[i].update()) {
			// En la meta, volvemos a tirar con un 10
			case 1:
				// Ya están todas en la meta
				if (++goalCount == 4) {
					rolledSix = false;
					board.beginFlagPhase();
				} else {
					goalPending = true;
					pieces[i].startWalk();
				}
				break;
			// Tras haber finalizado el movimiento
			case 2:
				advanceTurn();
				break;
			case 3:
				capturePending = true;
				break;
			case 5:
				if (state == 9) {
					state = 10;
					advanceTurn();
				}
				break;
			}
		} 
	}
	
	/**
	 * Marca que hemos capturado al menos una pieza enemiga.
	 */
	public final void markCapture() {
		capturePending = true;
	}
	
	/**
	 * Calcula las posibles opciones de movimiento para cada ficha y deja preparado
	 * el estado para tomar una decisión y mover (o que se mueva la máquina).
	 */
	private void recalculateMoves() {
		// ¿Está bloqueada la casilla de salida?
		boolean rowBusy = board.isCellInRow(20 + (playerIndex*17), playerIndex);
		// Piezas en la casa
		int homeCount = countPiecesAtStart();
		for (int i = Player.pieceCount-1; i >= 0; i--) {
			Walker p = pieces[i];
			p.blocked = false;
			int px = p.position;
			
			if (diceValue == 5 && px < 16 && rowBusy) {
				p.blocked = true;
				continue;
			// Hay piezas en casa (y menos de las restantes)
			} else if (diceValue == 5 && homeCount > 0 && homeCount < Player.pieceCount && !rowBusy && px >= 16) {
				p.blocked = true;
				continue;
			// Están en casa sin un 5, o han llegado al final del recorrido
			} else if ((px < 16 && diceValue != 5) || px >= 112) {
				p.blocked = true;
				continue;
			// En casa con un 5: sale si la salida no está bloqueada
			} else if (px < 16 && diceValue == 5) {
				if (!rowBusy) {
					// El resultado siempre será la casilla de salida
					p.destination = 20 + (playerIndex*17);
				} else {
					p.blocked = true;
				}
				continue;
			}
			// Miramos a ver dónde cae la pieza
			boolean bouncing = false;
			int moves = diceValue;
			int nextCell = p.position; // Recoge el valor a devolver (nextCell)
			// Walks one cell at a time so a linked cell pair on the path stops the move. Once past
			// 84, a lower next cell means the piece is bouncing back, and linked pairs no longer
			// block it.
			while (moves > 0) {
				nextCell = board.nextCell(px, bouncing, moves, playerIndex);

				if (nextCell < px && px >= 84) {
					bouncing = true;
				}
				px = nextCell;
				if (board.isCellPairLinked(px) && !bouncing) {
					p.blocked = true;
					break;
				}
				moves--;
			}
			// Listo, resultado final!
			p.destination = nextCell;
		}
		// Si sacamos un 6 y tenemos fichas en la fila, las otras tienen el move bloqueado
		if (diceValue == 6 || diceValue == 7) {
			boolean rowPiece = false;
			for (int i = Player.pieceCount-1; i >= 0; i--) {
				Walker p = pieces[i];
				if (!p.blocked && board.isCellInRow(p.position, playerIndex)) {
					rowPiece = true;
					break;
				}
			}
			for (int i = Player.pieceCount-1; i >= 0; i--) {
				Walker p = pieces[i];
				if (board.isCellInRow(p.position, playerIndex)) {
					continue;
				}
				if (rowPiece) {
					p.blocked = true;
				}
			}
		}
		// Coloca la selección sobre la primera ficha que pueda moverse
		byte selected = selectedPiece;
		while (pieces[selectedPiece].blocked) {
			if (++selectedPiece >= Player.pieceCount) {
				selectedPiece = 0;
			}
			if (selected == selectedPiece) {
				break;
			}
		}
	}
	
	/**
	 * Elige movimiento: la máquina decide sola, el humano con el teclado.
	 */
	public final void chooseMove() {
		blockedCount = 0;
		for (int i = Player.pieceCount-1; i >= 0; i--) {
			if (pieces[i].blocked) {
				blockedCount++;
			}
		}
		// With nothing movable, state 4 waits 100 ms and then moves to state 6.
		if (blockedCount == Player.pieceCount) {
			 if (human == 1) {
				 board.showMessage("Jugador "+ (playerIndex+1) +":\nTienes todas las fichas bloqueadas... se siente!", 3);
			 }
			 state = 4;
			 stateStartTime = System.currentTimeMillis();
			 return;
		}
		switch (human) {
			case 2:
				int[] lastRank = new int[Player.pieceCount];
				for (int i = 0; i < Player.pieceCount; i++) {
					Walker p = pieces[i];
					lastRank[i] = 0;
					if (p.blocked) {
						// -1000 keeps blocked pieces below the others. A small random value then
						// breaks ties between equal moves.
						lastRank[i] = -1000;
						continue;
					} else { // Un poco de azar para variar las decisiones
						lastRank[i] = App.nextRandom(10);
					}
					// Fields 4 and 5 hold occupant id plus one. 0 becomes -1, meaning empty;
					// otherwise >>2 gives the owner, so stored 7 becomes id 6 and player 1.
					int pid0 = board.trackCells[p.destination][4]-1;
					int pid1 = board.trackCells[p.destination][5]-1;
					if (pid0 > 0) {
						pid0 = pid0>>2;
					}
					if (pid1 > 0) {
						pid1 = pid1>>2;
					}
					// Con un 5, sacar ficha de casa si el destino no está ocupado solo por fichas propias
					if (diceValue == 5 && p.position < 16 && !(pid0 == playerIndex && pid1 == playerIndex)) {
						movePiece(i, diceValue);
						return;
					}
					if (board.isCellPairLinked(p.position)) {
						if (diceValue == 6 || diceValue == 7) {
							// Standing on a linked pair with a 6 or 7 scores +5000, which all but
							// forces that piece to leave.
							lastRank[i] += 5000;
						} else {
							lastRank[i] -= 50;
						}
					}
					if (difficulty >= 1) {
						int chOrigin = board.trackCells[p.destination][3];
						// Preferencias según el tipo de casilla de destino y de origen
						if (chOrigin == 1) {
							lastRank[i] += 10;
						}
						if (board.trackCells[p.position][3] == 0) {
							lastRank[i] += 10;
						}
						// Comer una ficha enemiga
						if (pid0 >= 0 && pid0 != playerIndex) {
							lastRank[i] += 100;
						}
						// Entrar en el tramo final
						int shift = 15 + playerIndex*17;
						if (p.position < 83 && (p.destination >= 84 || (p.destination == shift && playerIndex != 0) || (playerIndex == 0 && p.destination == 83))) {
							lastRank[i] += 20;
						}
						// Penaliza acercarse demasiado al final
						shift = 90 + playerIndex * 7;
						if (p.position + diceValue > shift) {
							lastRank[i] -= 40;
						}
						if (pid0 == playerIndex || pid1 == playerIndex) {
							chOrigin = 10;
							lastRank[i] += chOrigin;
						}
						// Dificultad media
						if (difficulty >= 2) {
							chOrigin = board.stepsToEmptyCell(true, p.position, playerIndex);
							if (chOrigin < 12 && board.trackCells[p.position][3] == 0) {
								lastRank[i] += 50;
								if (board.isCellInRow(p.position, playerIndex)) {
									lastRank[i] -= 50;
								}
							} else if (chOrigin > 11 && board.trackCells[p.position][3] != 0) {
								lastRank[i] += 50;
							}
							lastRank[i] -= chOrigin<<1;
							// Dificultad alta: valora también la casilla de destino
							if (difficulty >= 3) {
								chOrigin = board.stepsToEmptyCell(true, p.destination, playerIndex);
								if (chOrigin < 12 && board.trackCells[p.destination][3] == 0) {
									lastRank[i] -= 60;
								} else if (chOrigin > 11 && board.trackCells[p.destination][3] != 0) {
									lastRank[i] += 60;
								}
								// Rewards destinations close to an empty cell: 4 steps gives +12,
								// and 10 or more gives nothing.
								chOrigin = 20 - 2 * board.stepsToEmptyCell(false, p.destination, playerIndex);
								if (chOrigin > 0) {
									lastRank[i] += chOrigin;
								}
							}
						}
					}									
				}
				int best = lastRank[0];
				int piece = 0;
				for (int i = 1; i < Player.pieceCount; i++) {
					// Only a strictly higher score replaces the best, so ties keep the lower
					// index.
					if (lastRank[i] <= best) {
						continue;
					}
					best = lastRank[i];
					piece = i;
				}
				movePiece(piece, diceValue);
				break;
			case 1:
				// Si solo hay una opción, la ejecutamos
				if (blockedCount == 3) {
					for(int i = Player.pieceCount-1; i >= 0; i--) {
						if (!pieces[i].blocked) {
							movePiece(i, diceValue);
						}
					}
					// En otro caso, depende de las teclas pulsadas
				} else {
					if (Engine.engine.isKeyPressed(12)) {
						movePiece(selectedPiece, diceValue);
						return;
					} else if (Engine.engine.isKeyPressed(13)) {
						// Ends because the check above guarantees at least one unblocked piece.
						// Clearing keyState makes one press advance the selection once.
						do {
							if (++selectedPiece >= Player.pieceCount) {
								selectedPiece = 0;
							}
						} while (pieces[selectedPiece].blocked);
						Engine.engine.keyState = 0;
						return;
					}
				}
		}
	}
	
	/**
	 * Mueve la ficha con el "len" pendiente
	 * 
	 * @param piece ficha a mover
	 * @param len casillas a correr
	 */
	private void movePiece(int piece, int len) {
		pieces[piece].stepsLeft = len;
		// The animation nibbles are read from the starting cell before startWalk.
		pieces[piece].animBase = board.cellHighNibble(pieces[piece].position, true);
		pieces[piece].animFlags = board.cellLowNibble(pieces[piece].position, true);
		pieces[piece].startWalk();
		pieces[piece].pendingStop = true;
		state = 3;
		// Recorded for the third-six rule in rollDice.
		selectedPiece = (byte) piece;
	}
	
	/**
	 * Cuenta las fichas que están en la casa.
	 */
	private int countPiecesAtStart() {
		int count = 0;
		for(int i = Player.pieceCount-1; i >= 0; i--) {
			if (pieces[i].position < 16) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Reinicia la racha de seises y prepara el inicio del turno.
	 */
	public final void beginWait() {
		sixStreak = 0;
		state = 5;
		// The dice is rolled on the seventh update: the timer counts 6 down to -1.
		waitTimer = 6;
	}
	
	/**
	 * Decide cómo sigue el turno tras un movimiento: turno extra,
	 * volver a tirar o esperar al siguiente jugador.
	 * 
	 */
	private void advanceTurn() {
		// El estado 10 indica que el turno terminó por el tercer 6
		if (state == 10) {
			return;
		}
		// Turno extra por comer
		if (capturePending) {
			capturePending = false;
			diceValue = 20;
			recalculateMoves();
			// Nivel especial de turno extra
			state = 8;
			board.showMessage("Jugador "+ (playerIndex+1) +":\nHas comido una ficha!\nAvanzas 20 casillas con una ficha", 4);
			return;
		}
		// Al meter una ficha en meta, el mismo jugador sigue moviendo
		if (goalPending) {
			goalPending = false;
			// Entrar en la meta vale 10
			diceValue = 10;
			recalculateMoves();
			// Nivel especial de turno extra
			state = 8;
			board.showMessage("Jugador "+ (playerIndex+1) +":\nHas metido una ficha en la meta!\nAvanzas 10 casillas con otra ficha", 4);
			return;
		} else {
			if (rolledSix) {
				// sixStreak is kept so the next roll can count toward three sixes.
				state = 1;
				board.rollDice();
				if (human == 1) {
					board.showMessage("Jugador "+ (playerIndex+1) +":\nHas sacado un 6, vuelves a tirar!", 4);
				}
				return;
			} else {
				waitTimer = 20;
				state = 6;
			}
		}
	}
}
