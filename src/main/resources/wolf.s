# chasing enemy (field): touching the player starts a fight
function init
    self.initSprite "/npc/monster.png" "/npc/monster.sprite"
    self.setName "山贼"
    self.setAlive true

function touchScript
    main.fightBackGroud "/picture/fightField.png"
    main.setIsFightEnd 0
    main.toFight 3 1 2 1
    main.logo
    self.toDead
    map.setState 3
