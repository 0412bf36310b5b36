# portal: field -> town door
function touchScript
    main.toEffect 0
    main.loadMap "/town.map"
    map.setFocusPlayerSite 18 7
    main.toEffect 1
    map.setState 3
